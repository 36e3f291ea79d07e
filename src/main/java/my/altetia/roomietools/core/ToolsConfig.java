package my.altetia.roomietools.core;

public class ToolsConfig {

    private static String serverUrl = "service.example/api";

    public static String getServerUrl() {
        return serverUrl;
    }
}
