package net.pelrolor.groupplan.utils;

public class Urls {

    /** The API root: the system property groupplan.api_url when set, else the production server. */
    public static final String API_URL = System.getProperty("groupplan.api_url", "https://groupplan.example/api/");

    public static final String BASE_URL = API_URL+"groups";
    public static final String DEMO_URL = BASE_URL+"/demo";
    public static final String DEFAULT_GROUP_PIC =  "https://groupplan.example/uploads/default_group.jpg";
    public static final String FORGOT_PWD_URL = "https://groupplan.example/resetting/request";
}
