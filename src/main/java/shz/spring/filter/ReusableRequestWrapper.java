/*
 * Reads the request body once, at construction, and serves every later getInputStream or getReader
 * call from a new stream over those same bytes, so the body can be read repeatedly. Parameters are
 * copied into a map at construction, and all parameter accessors answer from that copy. The
 * charset used by getReader comes from the request encoding and falls back to ISO-8859-1.
 * getContentAsByteArray returns the whole stored body.
 */
package shz.spring.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.core.IOHelp;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.ToMap;

public class ReusableRequestWrapper extends ContentCachingRequestWrapper {
    final Charset charset;
    final byte[] body;
    final Map<String, String[]> parameterMap;

    public ReusableRequestWrapper(HttpServletRequest request) {
        super(request);
        // A missing encoding falls back to ISO-8859-1, the servlet default.
        String enc = request.getCharacterEncoding();
        if (enc == null)
            charset = StandardCharsets.ISO_8859_1;
        else {
            Charset temp;
            try {
                temp = Charset.forName(enc);
            } catch (UnsupportedCharsetException | IllegalCharsetNameException ignored) {
                temp = StandardCharsets.ISO_8859_1;
            }
            charset = temp;
        }
        Map<String, String[]> pm = request.getParameterMap();
        if (NullHelp.nonEmpty(pm)) {
            parameterMap = ToMap.get(pm.size()).build();
            // putAll copies the entries, but the String[] values are the same arrays held by the
            // request's own map.
            parameterMap.putAll(pm);
        } else
            parameterMap = Collections.emptyMap();
        try {
            // Any IOException is rethrown as the unchecked PRException, so construction declares
            // no checked exception.
            this.body = IOHelp.read(request.getInputStream());
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final ServletInputStream getInputStream() {
        // Each call returns a new stream positioned at byte 0, which is what lets callers read the
        // body again.
        return new ReusableServletInputStream(body);
    }

    private static final class ReusableServletInputStream extends ServletInputStream {
        private final ByteArrayInputStream bais;

        private ReusableServletInputStream(byte[] body) {
            this.bais = new ByteArrayInputStream(body);
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }

        /**
         * Returns -1 once all stored bytes are consumed, as ByteArrayInputStream does.
         */
        @Override
        public int read() {
            return bais.read();
        }
    }

    @Override
    public final BufferedReader getReader() {
        // Each call builds a new reader over a fresh stream, decoded with the charset chosen in
        // the constructor.
        return IOHelp.getBr(getInputStream(), charset);
    }

    @Override
    public final String getParameter(String name) {
        if (parameterMap.isEmpty())
            return null;
        String[] values = parameterMap.get(name);
        // Returns the first value; a name mapped to null or to an empty array yields null.
        return NullHelp.isEmpty(values) ? null : values[0];
    }

    @Override
    public final Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    @Override
    public final Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameterMap.keySet());
    }

    @Override
    public final String[] getParameterValues(String name) {
        // Returns null when the name is absent.
        return parameterMap.get(name);
    }

    @Override
    public final byte[] getContentAsByteArray() {
        // Returns the full stored body, whether or not anything has read the stream yet.
        return body;
    }
}
