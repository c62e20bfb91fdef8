package autos.docar.talleres;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "autos.docar.talleres";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 76;

  public static final String VERSION_NAME = "0.14.2-qa";

  // A setting: a run points the app at another backend with -Ddocar.api=URL.
  public static final String API_BASE_URL = System.getProperty("docar.api", "https://workshop-app.example/mobile/api/v1/");

  // A setting: a run turns the client bridge (Motora Clientes) on with -Ddocar.clients=true.
  public static final boolean DOCAR_CLIENT_INTEGRATION = Boolean.parseBoolean(System.getProperty("docar.clients", "false"));

}
