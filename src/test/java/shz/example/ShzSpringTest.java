/*
 * Boots the example application on a random port and drives each starter feature through real HTTP
 * calls, asserting exact JSON bodies, headers and captured log output. A fresh client is built
 * before each test against the injected port. The get and send helpers return only response
 * bodies, so most checks compare strings. A few checks build ReusableRequestWrapper and
 * XssRequestWrapper over mock requests to test them directly.
 */
package shz.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.aop.PointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

import shz.spring.DefaultUncaughtExceptionHandler;
import shz.spring.filter.ReusableRequestWrapper;
import shz.spring.filter.XssRequestWrapper;

/**
 * 以 example/ 的示例应用(作为测试源码)启动真实的内嵌服务器,经 HTTP 检查每项功能
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ShzSpringTest {
    /**
     * Filled with the random port once the server is up; init uses it for the client's root URI.
     */
    @LocalServerPort
    int port;
    @Autowired
    ApplicationContext context;
    TestRestTemplate rest;

    @BeforeEach
    void init() {
        // rootUri lets tests pass bare paths such as "/valid", and the 5-second read timeout keeps
        // a hung endpoint from stalling the suite.
        rest = new TestRestTemplate(new RestTemplateBuilder().rootUri("http://localhost:" + port)
                .setReadTimeout(Duration.ofSeconds(5)));
    }

    private String get(String url, String... headers) {
        HttpHeaders h = new HttpHeaders();
        // The extra headers must come in name/value pairs, for example "Accept",
        // "application/json".
        for (int i = 0; i < headers.length; i += 2) h.add(headers[i], headers[i + 1]);
        // TestRestTemplate does not throw on 4xx or 5xx statuses, so error bodies come back here
        // and can be compared directly.
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(h), String.class).getBody();
    }

    private String send(HttpMethod method, String url, MediaType type, Object body) {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(type);
        return rest.exchange(url, method, new HttpEntity<>(body, h), String.class).getBody();
    }

    @Test
    void starterRegistersAllParts() {
        // Beans are looked up by name, so renaming any of them fails this test.
        assertThat(context.getBean(DefaultUncaughtExceptionHandler.class)).isNotNull();
        assertThat(context.getBean("localeResolver")).isInstanceOf(SessionLocaleResolver.class);
        assertThat(Arrays.asList("shz.spring.RestControllerExceptionHandler", "aspectAnnotationAdvisor", "logConverter",
                "stringToDateConverter", "stringToLocalDateConverter", "stringToLocalDateTimeConverter",
                "stringToLocalTimeConverter", "jsonToObject", "reusableFilter", "xssFilter", "corsFilter"))
                .allMatch(context::containsBean);
    }

    @Test
    void exceptionHandlerAnswersEachKind(CapturedOutput output) {
        // Each failure kind must come back as a code/msg body: a blank field, a failed @Min,
        // malformed JSON, a GET on the POST-only /valid and a client failure give 400, and
        // anything else gives 500.
        assertThat(send(HttpMethod.POST, "/valid", MediaType.APPLICATION_JSON, "{\"name\":\"\"}"))
                .isEqualTo("{\"code\":400,\"msg\":\"名称不能为空\"}");
        assertThat(get("/validated?age=-1")).isEqualTo("{\"code\":400,\"msg\":\"年龄不能小于0\"}");
        assertThat(send(HttpMethod.POST, "/valid", MediaType.APPLICATION_JSON, "{bad"))
                .isEqualTo("{\"code\":400,\"msg\":\"请求数据格式错误\"}");
        assertThat(get("/valid")).isEqualTo("{\"code\":400,\"msg\":\"不支持的请求方法\"}");
        assertThat(get("/fail?client=true")).isEqualTo("{\"code\":400,\"msg\":\"客户端失败\"}");
        assertThat(get("/fail")).isEqualTo("{\"code\":500,\"msg\":\"服务端失败\"}");
        // The 500 case is also expected in the log, with its exception class.
        assertThat(output).contains("java.lang.IllegalStateException: 服务端失败");
    }

    @Test
    void uncaughtExceptionOfThreadIsLogged(CapturedOutput output) {
        assertThat(get("/thread")).isEqualTo("ok");
        // The thread name comes first, and the next bracket holds "-", whereas request threads
        // show the client IP there, as in logLineCarriesClientIp.
        assertThat(output).contains("[example-thread] [-] s.s.DefaultUncaughtExceptionHandler - 线程未捕获异常,thread:example-thread",
                "java.lang.IllegalStateException: 子线程异常");
    }

    @Test
    void annotatedMethodRunsThroughNestedInterceptors(CapturedOutput output) throws Exception {
        // The aspect wraps the return value as "mark(hello)" and logs the method name and the
        // annotation value.
        assertThat(get("/mark")).isEqualTo("mark(hello)");
        assertThat(output).contains("切面拦截,method:mark,mark:mark");
        // The advisor's method matcher must reject locale, which has no Mark annotation.
        PointcutAdvisor advisor = context.getBean("aspectAnnotationAdvisor", PointcutAdvisor.class);
        assertThat(advisor.getPointcut().getMethodMatcher()
                .matches(ExampleController.class.getDeclaredMethod("locale"), ExampleController.class)).isFalse();
    }

    @Test
    void requestParametersConvertToDates() {
        // Date and LocalDateTime share the yyyy-MM-dd HH:mm:ss form, and the JSON writes each
        // value back in the format it was read in.
        assertThat(get("/dates?date=2024-01-02 03:04:05&localDate=2024-01-02&localDateTime=2024-01-02 03:04:05&localTime=03:04:05"))
                .isEqualTo("{\"name\":null,\"date\":\"2024-01-02 03:04:05\",\"localDate\":\"2024-01-02\","
                        + "\"localDateTime\":\"2024-01-02 03:04:05\",\"localTime\":\"03:04:05\"}");
        // An empty value converts to null instead of failing.
        assertThat(get("/dates?localDate=")).contains("\"localDate\":null");
        // A value in another pattern makes the converter throw, and the reply carries code 500.
        assertThat(get("/dates?localDate=2024/01/02")).startsWith("{\"code\":500,");
    }

    @Test
    void jsonBodyReadsAndWritesDates() {
        String json = "{\"name\":\"a\",\"date\":\"2024-01-02 03:04:05\",\"localDate\":\"2024-01-02\","
                + "\"localDateTime\":\"2024-01-02 03:04:05\",\"localTime\":\"03:04:05\"}";
        // The body must serialize back to exactly the input string, which fixes both the field
        // order and every date format.
        assertThat(send(HttpMethod.POST, "/valid", MediaType.APPLICATION_JSON, json)).isEqualTo(json);
    }

    @Test
    void logLineCarriesClientIp(CapturedOutput output) {
        get("/mark");
        // For request threads, the log pattern must include the client IP.
        assertThat(output).contains("[127.0.0.1] shz.example.ExampleApplication - 切面拦截");
    }

    @Test
    void bodyOfNonGetRequestIsReadTwice() {
        String json = "{\"a\":\"中文\"}";
        // The raw body read after @RequestBody must keep non-ASCII text intact and be returned as
        // an escaped JSON string.
        assertThat(send(HttpMethod.POST, "/body", MediaType.APPLICATION_JSON, json))
                .isEqualTo("{\"parsed\":{\"a\":\"中文\"},\"raw\":\"{\\\"a\\\":\\\"中文\\\"}\"}");
        // Both DELETE and the /raw/ path are expected to give an empty raw body.
        assertThat(send(HttpMethod.DELETE, "/body", MediaType.APPLICATION_JSON, json)).endsWith("\"raw\":\"\"}");
        assertThat(send(HttpMethod.POST, "/raw/body", MediaType.APPLICATION_JSON, json)).endsWith("\"raw\":\"\"}");
        // 非 UTF-8 字节原样缓存;参数名可多次取得,无参数时为空
        MockHttpServletRequest binary = new MockHttpServletRequest("POST", "/body");
        binary.setCharacterEncoding("UTF-8");
        binary.setContent(new byte[]{(byte) 0xff, 1});
        ReusableRequestWrapper wrapper = new ReusableRequestWrapper(binary);
        assertThat(wrapper.getContentAsByteArray()).containsExactly(0xff, 1);
        assertThat(Collections.list(wrapper.getParameterNames())).isEmpty();
        binary.addParameter("a", "1");
        wrapper = new ReusableRequestWrapper(binary);
        wrapper.getParameterNames().nextElement();
        assertThat(Collections.list(wrapper.getParameterNames())).containsExactly("a");
    }

    @Test
    void requestParametersAreCleaned() throws Exception {
        // 不带 charset 的表单,由字符编码过滤器按 UTF-8 解析
        String form = "text=" + URLEncoder.encode("中文<script>alert(1)</script>", "UTF-8");
        // Through /xss the script tags are stripped but their text is kept; /raw/xss returns the
        // value untouched.
        assertThat(send(HttpMethod.POST, "/xss", MediaType.APPLICATION_FORM_URLENCODED, form)).isEqualTo("中文alert(1)");
        assertThat(send(HttpMethod.POST, "/raw/xss", MediaType.APPLICATION_FORM_URLENCODED, form))
                .isEqualTo("中文<script>alert(1)</script>");
        // Query parameters are cleaned the same way as form fields.
        assertThat(get("/xss?text=<script>alert(1)</script>")).isEqualTo("alert(1)");
        // 无参数的表单请求,必填参数缺失
        assertThat(send(HttpMethod.POST, "/xss", MediaType.APPLICATION_FORM_URLENCODED, ""))
                .startsWith("{\"code\":500,\"msg\":\"Required request parameter 'text'");
        // The wrapper is checked directly as well: getParameter and getParameterMap must agree on
        // the cleaned value.
        MockHttpServletRequest mock = new MockHttpServletRequest();
        mock.addParameter("text", "<script>alert(1)</script>");
        XssRequestWrapper xss = new XssRequestWrapper(mock);
        assertThat(xss.getParameter("text")).isEqualTo("alert(1)");
        assertThat(xss.getParameterMap().get("text")).containsExactly("alert(1)");
    }

    @Test
    void corsFollowsProperties() {
        // An allowed origin is echoed back in Access-Control-Allow-Origin; any other origin is
        // refused with 403.
        ResponseEntity<String> allowed = rest.exchange("/locale", HttpMethod.GET, origin("http://localhost:3000"), String.class);
        assertThat(allowed.getHeaders().getAccessControlAllowOrigin()).isEqualTo("http://localhost:3000");
        assertThat(rest.exchange("/locale", HttpMethod.GET, origin("http://other.test"), String.class)
                .getStatusCodeValue()).isEqualTo(403);
    }

    private static HttpEntity<?> origin(String origin) {
        HttpHeaders h = new HttpHeaders();
        h.setOrigin(origin);
        return new HttpEntity<>(h);
    }

    @Test
    void localeParamSwitchesSessionLocale() {
        // The locale parameter switches the locale for this reply and sets a session cookie.
        ResponseEntity<String> first = rest.getForEntity("/locale?locale=en_US", String.class);
        assertThat(first.getBody()).isEqualTo("en_US");
        String cookie = first.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        // Sending only the cookie's name=value part resumes the session, so en_US persists;
        // without the cookie the default zh_CN applies.
        assertThat(get("/locale", HttpHeaders.COOKIE, cookie.split(";")[0])).isEqualTo("en_US");
        assertThat(get("/locale")).isEqualTo("zh_CN");
    }

    @Test
    void servletHelpReadsRequest() {
        // From a comma-separated X-Forwarded-For, the first address is taken as the client IP, and
        // Accept: application/json counts as ajax.
        assertThat(get("/client?a=1&b=2", "X-Forwarded-For", "203.0.113.7, 127.0.0.1", "Accept", "application/json"))
                .isEqualTo("{\"ip\":\"203.0.113.7\",\"ajax\":true,\"query\":\"{\\\"a\\\":\\\"1\\\",\\\"b\\\":\\\"2\\\"}\"}");
        // Parameters with empty or missing values appear as empty strings, and a request with no
        // parameters gives null.
        assertThat(get("/client?a=&b")).endsWith("\"query\":\"{\\\"a\\\":\\\"\\\",\\\"b\\\":\\\"\\\"}\"}");
        assertThat(get("/client")).endsWith("\"query\":null}");
    }

    @Test
    void servletHelpWritesJsonAndHtml(CapturedOutput output) {
        assertThat(get("/json")).isEqualTo("{\"code\":400,\"msg\":\"请求失败\"}");
        assertThat(get("/json?error=true")).isEqualTo("{\"code\":500,\"msg\":\"出错了\"}");
        // The logged cause is a PRException carrying the message, even though an
        // IllegalStateException was passed.
        assertThat(output).contains("code:500,msg:出错了,cause:shz.core.PRException: 出错了");
        ResponseEntity<String> html = rest.getForEntity("/html", String.class);
        // The charset is UTF-8, so the non-ASCII text decodes correctly on the client.
        assertThat(html.getHeaders().getContentType()).hasToString("text/html;charset=utf-8");
        assertThat(html.getBody()).isEqualTo("<h1>你好</h1>");
    }

    @Test
    void servletHelpSendsImageAndDownloadWithTrueLength() throws Exception {
        ResponseEntity<byte[]> image = rest.getForEntity("/image", byte[].class);
        // getContentLength is -1 when the header is absent; when present, it must equal the number
        // of bytes received.
        assertThat(image.getHeaders().getContentLength()).isIn(-1L, (long) image.getBody().length);
        // The bytes must decode as an image 24 pixels wide.
        assertThat(ImageIO.read(new ByteArrayInputStream(image.getBody())).getWidth()).isEqualTo(24);
        // The path is relative to the working directory, so the test must run from the project
        // root.
        byte[] logo = Files.readAllBytes(Paths.get("example/src/main/resources/logo.png"));
        ResponseEntity<byte[]> download = rest.getForEntity("/download?offset=5", byte[].class);
        // With offset=5, the length and the body cover the bytes from index 5 to the end, and the
        // type is detected as PNG.
        assertThat(download.getHeaders().getContentLength()).isEqualTo(logo.length - 5);
        assertThat(download.getHeaders().getContentType()).hasToString("image/png;charset=utf-8");
        assertThat(download.getBody()).isEqualTo(Arrays.copyOfRange(logo, 5, logo.length));
        // With no offset, the default of 0 sends the whole file.
        assertThat(rest.getForEntity("/download", byte[].class).getBody()).isEqualTo(logo);
    }
}
