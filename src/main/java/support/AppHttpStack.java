package support;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack every request queue of the app runs on: Volley's HttpURLConnection stack.
 */
public class AppHttpStack extends HurlStack {

    /**
     * Nothing is added beyond HurlStack's own setup.
     */
    public AppHttpStack() {
        super();
    }
}
