/*
 * Keeps one call-report state for the whole process: getInstance builds the single object on first
 * use, and callers then read the flag and replace the CallHistory it carries.
 */
package my.altetia.roomietools.model;

public class CallReportModel {

    private boolean flag;
    private CallHistory callHistory;

    private static CallReportModel instance = null;

    private CallReportModel() {

    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and build two
     * objects, and every later call returns the same one.
     */
    public static synchronized CallReportModel getInstance() {
        if (instance == null) {
            instance = new CallReportModel();
        }
        return instance;
    }

    public boolean isFlag() {
        return flag;
    }

    public CallHistory getCallHistory() {
        return callHistory;
    }

    public void setCallHistory(CallHistory callHistory) {
        this.callHistory = callHistory;
    }

    public class CallHistory {
        private int id;
        private String call_session;

        public int getId() {
            return id;
        }

        public String getCall_session() {
            return call_session;
        }
    }
}
