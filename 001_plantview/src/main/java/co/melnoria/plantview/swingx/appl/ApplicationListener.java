package co.melnoria.plantview.swingx.appl;

import java.util.EventListener;

/**
 * Interface to listen for application events.
 */
public interface ApplicationListener extends EventListener {


    /**
     * Called after application initialisation.
     */
    public void applicationDidInit();


    /**
     * Indicates whether or not the application should exit
     * 
     * @return true if the application can exit
     */
    public boolean canApplicationExit();

   
    public void applicationExiting();
}
