/*
 * Stand-in for the maker's library (shz.spring), which can't be had: JSON through fastjson2, with the
 * class names written so that a value comes back as its own type.
 */
package shz.spring;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

public final class JsonHelp {

    private JsonHelp() {
        throw new IllegalStateException();
    }

    public static byte[] toJSONBytes(Object obj) {
        return JSON.toJSONBytes(obj, JSONWriter.Feature.WriteClassName);
    }

    public static Object parseObject(byte[] bytes) {
        return bytes == null ? null : JSON.parseObject(bytes, Object.class, JSONReader.Feature.SupportAutoType);
    }
}
