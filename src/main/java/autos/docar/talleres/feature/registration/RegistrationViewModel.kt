package autos.docar.talleres.feature.registration

/**
 * Monday to Friday run 08:00–18:00, Saturday closes at 14:00, and Sunday is closed with empty
 * times.
 */
private fun defaultSchedule(): List<WorkshopDaySchedule> = listOf(
    WorkshopDaySchedule("monday", "Lunes", true, "08:00", "18:00"),
    WorkshopDaySchedule("tuesday", "Martes", true, "08:00", "18:00"),
    WorkshopDaySchedule("wednesday", "Miércoles", true, "08:00", "18:00"),
    WorkshopDaySchedule("thursday", "Jueves", true, "08:00", "18:00"),
    WorkshopDaySchedule("friday", "Viernes", true, "08:00", "18:00"),
    WorkshopDaySchedule("saturday", "Sábado", true, "08:00", "14:00"),
    WorkshopDaySchedule("sunday", "Domingo", false, "", "")
)
