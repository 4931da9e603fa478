package com.melnovex;

/**
 * Opens the links that the engine asks for.
 */
public interface HotLinksHandler {
    /**
     * EngineServicesTest expects an address without a scheme, such as example.com, to open
     * nothing.
     */
    void onHotLinks(String url);
}
