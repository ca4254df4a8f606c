/*
 * Static servlet helpers: fetching the current request or response from Spring's thread-bound
 * request context, finding the client IP, detecting ajax calls, reading a request body or query,
 * and writing JSON, HTML, image or download responses. Each writer starts with initHeaders, which
 * either applies the caller's headers or fills in defaults: a JSON content type, open CORS headers
 * and keep-alive. It then adjusts the content type and streams the payload, rethrowing
 * IOExceptions as PRException. The Throwable variant of responseJson builds a failure Response,
 * forces the connection to close and reuses the plain JSON writer.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.WebUtils;

import shz.core.FileHelp;
import shz.core.Help;
import shz.core.IOHelp;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.RegexHelp;
import shz.core.ToMap;
import shz.core.model.Response;
import shz.core.msg.FailureMsg;

@SuppressWarnings("unused")
public final class ServletHelp {
    /**
     * 禁止使用反射等方式调用私有的构造器
     */
    private ServletHelp() {
        // Throwing here means even reflective instantiation fails.
        throw new IllegalStateException();
    }


    /**
     * controller中获取 HttpServletRequest 请求
     */
    public static HttpServletRequest getRequest() {
        // RequestContextHolder returns null when no request is bound to the current thread, for
        // example on a background thread, so callers must handle a null result.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }

    /**
     * controller中获取 HttpServletResponse 请求
     */
    public static HttpServletResponse getResponse() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getResponse();
    }

    /**
     * 获取请求主机IP地址,如果通过代理进来，则透过防火墙获取真实IP地址;
     */
    public static String getIp(HttpServletRequest request) {
        if (request == null) return null;
        String ip;
        // Proxy headers are tried in a fixed order; the first that is non-empty and not "unknown"
        // wins, and the socket's remote address is the fallback.
        if (isIp(ip = request.getHeader("X-Forwarded-For")))//如果通过了多级代理
            return getIp(ip);
        if (isIp(ip = request.getHeader("Proxy-Client-IP")))
            return getIp(ip);
        if (isIp(ip = request.getHeader("WL-Proxy-Client-IP")))
            return getIp(ip);
        if (isIp(ip = request.getHeader("HTTP_CLIENT_IP")))
            return getIp(ip);
        if (isIp(ip = request.getHeader("X-Real-IP")))
            return getIp(ip);
        return getIp(request.getRemoteAddr());
    }

    /**
     * Only null, empty and "unknown" (any case) are rejected; the format is not validated.
     */
    private static boolean isIp(String ip) {
        return ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip);
    }

    private static String getIp(String ip) {
        int idx = ip.indexOf(",");
        if (idx != -1)
            ip = ip.substring(0, idx);
        return ip.equals("0:0:0:0:0:0:0:1") ? "127.0.0.1" : ip;
    }

    /**
     * 是否为 ajax 请求
     */
    public static boolean isAjax(HttpServletRequest request) {
        // True if the Accept header asks for JSON or X-Requested-With names XMLHttpRequest, both
        // matched case-insensitively.
        if (request == null) return false;
        String header = request.getHeader("accept");
        if (header != null && header.toLowerCase().contains("application/json"))
            return true;
        header = request.getHeader("x-requested-with");
        return header != null && header.toLowerCase().contains("xmlhttprequest");
    }

    /**
     * 获取请求 body / url query 体
     */
    public static String getRequestBody(HttpServletRequest request, boolean query) {
        // Three sources are tried. A JSON body is read from the input stream. Otherwise, when
        // query is set and present, the query string becomes JSON text. Otherwise the bytes cached
        // by a ContentCachingRequestWrapper are used, or null if the request is not wrapped.
        if (request == null) return null;
        String contentType = request.getContentType();
        if (contentType != null && contentType.toLowerCase().contains("application/json")) {
            try {
                String enc = request.getCharacterEncoding();
                // With no declared encoding the body is decoded as ISO-8859-1, the servlet
                // default.
                Charset cs = enc == null ? StandardCharsets.ISO_8859_1 : Charset.forName(enc);
                StringWriter sw = new StringWriter();
                IOHelp.read(IOHelp.getBr(request.getInputStream(), cs), sw);
                return sw.toString();
            } catch (IOException e) {
                throw PRException.of(e);
            }
        } else if (query) {
            String queryString = request.getQueryString();
            if (NullHelp.nonBlank(queryString)) {
                // Pairs split on the first '=' only and a bare key gets "", so "a=1&b=x=y&c"
                // becomes {"a":"1","b":"x=y","c":""}. Values are not URL-decoded.
                String[] array = queryString.split("&");
                return JSON.toJSONString(ToMap.explicitCollect(Arrays.stream(array).map(s -> s.split("=", 2)),
                        kv -> kv[0], kv -> kv.length > 1 ? kv[1] : "", array.length));
            }
        }
        // The wrapper only holds bytes that something has already read from the request, so before
        // the body is consumed this can be empty.
        ContentCachingRequestWrapper requestWrapper = WebUtils.getNativeRequest(request, ContentCachingRequestWrapper.class);
        if (requestWrapper == null) return null;
        try {
            return new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 获取请求 body / url query 体
     */
    public static String getRequestBody(HttpServletRequest request) {
        return getRequestBody(request, true);
    }


    /**
     * 使用指定的请求头响应 {@link Response} 对象 JSON 数据
     */
    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Response<?> result) {
        // A missing content type is set to UTF-8 JSON. A different one gets a second JSON
        // content-type header added rather than replaced.
        initHeaders(response, headers);
        // 设置响应数据类型
        String contentType = response.getContentType();
        if (NullHelp.isBlank(contentType))
            response.setHeader("content-type", "application/json; charset=utf-8");
        else if (!contentType.toLowerCase().contains("application/json"))
            response.addHeader("content-type", "application/json");
        // 设置状态码
        response.setStatus(result.getCode());
        // 设置响应数据
        try (PrintWriter writer = response.getWriter()) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 响应初始化
     */
    public static void initHeaders(HttpServletResponse response, Map<String, String> headers) {
        // Any non-blank map is applied as-is and disables all defaults. Otherwise each default is
        // set only where that header is still blank.
        if (NullHelp.nonBlank(headers))
            headers.forEach(response::setHeader);
        else {
            // 设置响应数据类型
            if (NullHelp.isBlank(response.getHeader("content-type")))
                response.setHeader("content-type", "application/json; charset=utf-8");
            if (NullHelp.isBlank(response.getHeader("access-control-allow-origin")))
                response.setHeader("access-control-allow-origin", "*");
            if (NullHelp.isBlank(response.getHeader("access-control-allow-headers")))
                response.setHeader("access-control-allow-headers", "*");
            if (NullHelp.isBlank(response.getHeader("access-control-allow-methods")))
                response.setHeader("access-control-allow-methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE, CONNECT");
            if (NullHelp.isBlank(response.getHeader("access-control-allow-credentials")))
                response.setHeader("access-control-allow-credentials", "true");
            if (NullHelp.isBlank(response.getHeader("connection")))
                response.setHeader("connection", "keep-alive");
        }
    }

    /**
     * 使用指定的请求头响应异常对象 JSON 数据
     */
    public static void responseJson(HttpServletResponse response, Map<String, String> headers
            , Throwable t, Consumer<String> consumer) {
        // The optional consumer receives one formatted line, for example
        // "code:500,msg:...,cause:..."; with a null consumer nothing is reported.
        Response<Void> result = PRException.of(t).exceptionCaught(e -> {
            if (consumer != null) {
                FailureMsg msg = e.msg();
                consumer.accept(Help.format("code:%d,msg:%s,cause:%s", msg.code(), msg.msg(), e));
            }
        });
        ServletHelp.initHeaders(response, headers);
        // initHeaders without caller headers has just defaulted connection to keep-alive, so the
        // usual path replaces it with close.
        String connection = response.getHeader("connection");
        if (connection != null && connection.toLowerCase().contains("keep-alive"))
            response.setHeader("connection", "close");
        else response.addHeader("connection", "close");
        // Null headers here make initHeaders only fill blanks, leaving what was set above intact.
        responseJson(response, null, result);
    }

    /**
     * 使用指定的请求头响应 HTML/TEXT 数据
     */
    public static void responseView(HttpServletResponse response
            , Map<String, String> headers, byte[] bytes) {
        initHeaders(response, headers);
        String contentType = response.getContentType();
        if (contentType != null) contentType = contentType.toLowerCase();
        // A missing or JSON content type is switched to UTF-8 HTML; any other non-HTML type gets
        // an extra text/html header.
        if (contentType == null || contentType.contains("application/json"))
            response.setHeader("content-type", "text/html; charset=utf-8");
        else if (!contentType.contains("text/html"))
            response.addHeader("content-type", "text/html");

        try (PrintWriter writer = response.getWriter()) {
            // Takes the charset token after ';' or '"', so "text/html; charset=utf-8" yields
            // "utf-8", which is decoded as UTF-8. With no charset the bytes are decoded as UTF-8.
            String charset = RegexHelp.find(response.getContentType(), 0,
                    "(\"|;)\\s*charset=\\s*([\\w-]+)", 2);
            String msg;
            if (NullHelp.isBlank(charset))
                msg = new String(bytes, StandardCharsets.UTF_8);
            else msg = new String(bytes, Charset.forName(charset.toUpperCase(Locale.ENGLISH)));
            writer.write(msg);
            writer.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 使用指定的请求头响应图片输入流
     */
    public static void responseImage(HttpServletResponse response
            , Map<String, String> headers, String type, InputStream is) {
        ServletHelp.initHeaders(response, headers);
        if (NullHelp.isBlank(type))
            type = is.markSupported() ? FileHelp.getFileType(is) : "jpg";
        try (OutputStream os = response.getOutputStream()) {
            response.setContentType(ServletHelp.getContentType(type));
            // The image is decoded and re-encoded with ImageIO in the given format name rather
            // than copied byte for byte.
            BufferedImage image = ImageIO.read(is);
            ImageIO.write(image, type, os);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            // The input stream is closed on success and on failure.
            IOHelp.close(is);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "PNG" or the "*" used by download falls to the
     * octet-stream default. A null type throws NullPointerException from the switch.
     */
    public static String getContentType(String type) {
        switch (type) {
            case "svg":
                return "text/html";
            case "doc":
            case "docx":
                return "application/msword";
            case "pdf":
                return "application/pdf";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            case "jpg":
                return "image/jpg";
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            default:
                return "application/octet-stream;charset=ISO8859-1";
        }
    }

    /**
     * 使用指定的请求头响应图片
     */
    public static void responseImage(HttpServletResponse response, String type, String path) {
        // A path that FileHelp cannot resolve fails with NullPointerException. Caller headers are
        // not accepted, so the defaults apply.
        File file = Objects.requireNonNull(FileHelp.findFile(path));
        responseImage(response, null, type, IOHelp.getBis(file));
    }

    /**
     * 使用指定的请求头响应文件数据(下载)
     *
     * @param offset 读取时的起始位置
     */
    public static void download(HttpServletResponse response, Map<String, String> headers
            , String type, String filename, InputStream is, long offset) {
        ServletHelp.initHeaders(response, headers);
        if (NullHelp.isBlank(type))
            type = is.markSupported() ? FileHelp.getFileType(is) : "*";
        try {
            // The length is available() minus offset, floored at zero and cast to int; for example
            // 5000 available with offset 1000 gives 4000.
            response.setContentLength((int) Math.max(is.available() - offset, 0));
            response.setContentType(getContentType(type));
            response.setHeader("Content-Disposition", "attachment; filename=" + filename);
            // 设置响应数据
            IOHelp.read(is, offset, 0, response.getOutputStream(), 1024, null, null);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 使用指定的请求头响应文件数据(下载)
     *
     * @param offset 读取时的起始位置
     */
    public static void download(HttpServletResponse response
            , String type, String path, long offset) {
        File file = Objects.requireNonNull(FileHelp.findFile(path));
        // The file's own name becomes the download filename.
        download(response, null, type, file.getName(), IOHelp.getBis(file), offset);
    }
}
