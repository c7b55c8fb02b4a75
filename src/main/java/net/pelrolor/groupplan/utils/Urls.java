package net.pelrolor.groupplan.utils;

public class Urls {

    public static final String API_URL = "https://groupplan.example/api/";

    public static final String BASE_URL = API_URL+"groups";
    public static final String DEMO_URL = BASE_URL+"/demo";
    public static final String DEFAULT_GROUP_PIC =  "https://groupplan.example/uploads/default_group.jpg";
    public static final String FORGOT_PWD_URL = "https://groupplan.example/resetting/request";
}
