/*
 * Process-wide holder that creates and owns one data holder, app service, network connection, URL
 * generator and dialogs object, all made together with the Core itself. getInstance builds the
 * Core lazily, and deleteCore drops it so that the next getInstance creates fresh members.
 * gcAltetiaDialogs clears only the dialogs, after which each request for the shared dialogs gets a
 * new unstored instance.
 */
package my.altetia.roomietools.core;

import my.altetia.roomietools.utils.NetConnection;

public class Core {

    private volatile static Core instance;
    private volatile DataHolder dataHolder = new DataHolder();
    private volatile AppService appService = new AppService();
    private volatile NetConnection netConnection = new NetConnection();
    private volatile UrlGenerator urlGenerator = new UrlGenerator();
    private volatile AltetiaDialogs altetiaDialogs = new AltetiaDialogs();

    Core(){

    }

    public static Core getInstance(){
        if(instance == null) {
            instance = new Core();
        }
        return instance;
    }

    public static void deleteCore(){
        instance = null;
    }

    /**
     * If the field is null, a new DataHolder is returned but not stored, so changes made to it are
     * lost.
     */
    public DataHolder getDataHolder() {
        if(dataHolder == null){
            return new DataHolder();
        }
        return dataHolder;
    }

    public AppService getAppService() {
        return appService;
    }

    public NetConnection getNetConnection() {
        return netConnection;
    }

    public UrlGenerator getUrlGenerator(){
        return urlGenerator;
    }

    /**
     * newDialog true always returns a new unstored instance; otherwise the shared one, or a new
     * one after gcAltetiaDialogs.
     */
    public AltetiaDialogs getAltetiaDialogs(boolean newDialog){
        if(newDialog || altetiaDialogs == null){
            return new AltetiaDialogs();
        }
        return altetiaDialogs;
    }

    public void gcAltetiaDialogs(){
        altetiaDialogs = null;
    }
}
