/*
 * Process-wide singleton that routes incoming packages to handlers through two string-keyed maps:
 * long-lived handlers keyed by business type plus module and command, and one-shot handlers keyed
 * by business type plus request id. Both key builders share a prefix per business type, and
 * data-business keys also carry the app id. One-shot handlers are removed when looked up or, once
 * older than a given number of seconds, by check, which calls onTimeout first. Every public method
 * is synchronized on the instance, so the plain HashMaps are only touched under its lock.
 */
package tech.ixdevel.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tech.ixdevel.net.codec.EBiz;

public class LemonEventManager {

    public static LemonEventManager getInstance() {
        return LemonEventManager.Holder.INSTANCE;
    }

    private LemonEventManager() {

    }

    private Map<String, BaseEventHandler>  handlerPool = new HashMap<>(1);
    private Map<String, EventWrapper> eventHandlerPool = new HashMap<>(1);

    /**
     * Returns an empty key when the business type is not one of the three handled or a
     * data-business call lacks an app id; callers treat empty as rejection. Module and command are
     * packed into one int: module 1 and command 2 give 65538, so the key is "sys|65538". When both
     * are zero, only the bare prefix is returned.
     */
    private String createKey(EBiz biz, String appId, int moduleId, int comandId) {
        String key = "";

        if (biz == EBiz.BIZ_SYS) {
            key = "sys|";
        } else if (biz == EBiz.BIZ_DATA) {
            if (appId == null || appId.isEmpty()) {
                return key;
            }

            key = "biz|" + appId;
        } else if (biz == EBiz.BIZ_MONITOR) {

            key = "monitor|";
        } else {
            return key;
        }

        if (moduleId == 0 && comandId == 0) {
            return key;
        }

        // Module and command stay separable only while the command id fits in the low 16 bits.
        int packageId = (moduleId << 16) | comandId;
        key = key + packageId;

        return key;
    }


    /**
     * Uses the bare prefix (zero module and command skip the packed id) and appends "|req|" and
     * the id, so system request 42 becomes "sys||req|42"; check and clearRequestHandler look for
     * that marker.
     */
    private String createKey(EBiz biz, String appId, long requestId) {
        String key = createKey(biz, appId, 0, 0);
        key = key + "|req|" + requestId;

        return key;

    }



    /**
     * Adds or replaces a long-lived handler; returns false for an empty key or a null handler.
     */
    public synchronized boolean registHandler(EBiz bizType, String appId, int moduleId, int commandId, BaseEventHandler handler){
        String key = createKey(bizType, appId, moduleId, commandId);

        if (key.isEmpty()) {
            return false;
        }

        if (handler == null) {
            return false;
        }

        handlerPool.put(key, handler);

        return true;
    }


    /**
     * Stores a one-shot handler stamped with the current time; a later lookup or a timeout removes
     * it.
     */
    public synchronized boolean registHandler(EBiz bizType, String appId, long requestId, BaseEventHandler handler) {
        String key = createKey(bizType, appId, requestId);

        if (key.isEmpty()) {
            return false;
        }

        if (handler == null) {
            return false;
        }

        eventHandlerPool.put(key, new EventWrapper(handler));

        return true;
    }


    public synchronized void unregistHandler(EBiz bizType, String appId, int moduleId, int commandId) {
        String key = createKey(bizType, appId, moduleId, commandId);


        if (key.isEmpty()) {
            return ;
        }

        handlerPool.remove(key);

        return ;
    }


    /**
     * Leaves the handler registered, unlike the request-id lookup.
     */
    public synchronized BaseEventHandler getHandler(EBiz bizType, String appId, int moduleId, int commandId) {
        String key = createKey(bizType, appId, moduleId, commandId);

        if (key.isEmpty()) {
            return null;
        }



        return handlerPool.get(key);

    }

    public synchronized BaseEventHandler getHandler(EBiz bizType, String appId, long requestId) {
        String key = createKey(bizType, appId, requestId);

        if (key.isEmpty()) {
            return null;
        }

       // The entry is looked up and removed together, so each registration is handed out at most
       // once.
       EventWrapper wrapper =  eventHandlerPool.get(key);
       eventHandlerPool.remove(key);

       // the request may already have timed out and been removed
       if (wrapper == null) {
           return null;
       }

       return wrapper.getHandler();
    }

    /**
     * interval is in seconds, and the age in milliseconds is divided by 1000 with truncation. With
     * interval 5, an entry 5999 ms old gives 5, which is not above 5, so it stays; one 6000 ms old
     * gives 6 and is timed out.
     */
    public synchronized void check(int interval) {

        long current = System.currentTimeMillis();
        Iterator<Map.Entry<String, EventWrapper>> it = eventHandlerPool.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, EventWrapper> item = it.next();

            EventWrapper wrapper = item.getValue();
            if (item.getKey().contains("|req|")) {
                if ((current - wrapper.getTimestamp()) / 1000 > interval) {
                    if (wrapper.getHandler() != null) {
                        wrapper.getHandler().onTimeout();
                    }

                    // Removing through the iterator keeps the ongoing walk over the map valid.
                    it.remove();
                }
            }
        }
    }

    /**
     * Drops pending request handlers without calling onTimeout.
     */
    public synchronized void clearRequestHandler() {


        Iterator<Map.Entry<String, EventWrapper>> it = eventHandlerPool.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, EventWrapper> item = it.next();
            if (item.getKey().contains("|req|")) {

                it.remove();
            }
        }
    }

    /**
     * Empties only the request-id map; handlers registered by module and command stay.
     */
    public synchronized void clear() {

        eventHandlerPool.clear();

    }
    /**
     * Creates the instance when getInstance first touches this class; JVM class initialization
     * runs it once.
     */
    private static final class Holder{
        public static final LemonEventManager INSTANCE = new LemonEventManager();
    }

}
