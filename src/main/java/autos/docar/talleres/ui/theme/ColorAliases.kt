package autos.docar.talleres.ui.theme

// The files spell the same colours both ways; a file of their own keeps the JVM getters apart.
val docarBlue = DocarBlue
val docarGreen = DocarGreen
val docarAmber = DocarAmber
val docarRed = DocarRed
val docarPurple = DocarPurple
