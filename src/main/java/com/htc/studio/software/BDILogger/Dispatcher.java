package com.htc.studio.software.BDILogger;

import java.util.Collection;
import java.util.List;

/**
 * Sends stored hits to the log server.
 */
interface Dispatcher {

    /**
     * @return the ids (as strings) of the hits that can be deleted from the store.
     */
    Collection<String> dispatchHits(List<Hit> hits);
}
