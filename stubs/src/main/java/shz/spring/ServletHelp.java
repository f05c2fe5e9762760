/*
 * Stand-in for the maker's library (shz.spring), which can't be had: only the members this project calls.
 */
package shz.spring;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class ServletHelp {

    private ServletHelp() {
        throw new IllegalStateException();
    }

    /**
     * The current request, null outside a request.
     */
    public static HttpServletRequest getRequest() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest() : null;
    }
}
