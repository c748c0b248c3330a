/*
 * Holds one URL with its delay, both changeable through setters.
 */
package com.velledex.mobo.browser;

public class TestCase {

    private String URL = null;
    /**
     * The default of 10 is always replaced by the constructor argument.
     */
    private int delay = 10;

    public TestCase(String url, int delay) {
        URL = url;
        this.delay = delay;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String url) {
        URL = url;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
