/*
 * Static helpers that each make one Android platform call: creating a topics-request builder, a
 * tracing-config builder or a web message, and saving a view's styled attribute data.
 */
package androidx.work;

import android.adservices.topics.GetTopicsRequest;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.recyclerview.widget.RecyclerView;

public final class Constraints$Builder$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns a fresh builder; the caller sets its options before building.
     */
    public static GetTopicsRequest.Builder m() {
        return new GetTopicsRequest.Builder();
    }

    public static TracingConfig.Builder m_3() {
        return new TracingConfig.Builder();
    }

    /**
     * Passes data and ports unchanged to the WebMessage constructor.
     */
    public static WebMessage m(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static void m_4() {
    }

    /**
     * Forwards all arguments in order to the RecyclerView's own method.
     */
    public static void m(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    public static void m$1() {
    }
}
