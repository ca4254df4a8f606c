/*
 * Defines HTTP endpoints that exercise the starter's features: validation, mapping exceptions to
 * JSON, uncaught exceptions in threads, an annotation-driven aspect, string-to-date conversion,
 * reading the request body again, parameter cleaning, locale, client info, and the ServletHelp
 * response writers. Each handler is thin. It returns its input or a value built from the request,
 * or it hands the servlet response to ServletHelp, so the results the tests check come mostly from
 * the parts wrapped around these methods. The /raw/ paths reach the same handlers as /body and
 * /xss, but the tests expect different results through them.
 */
package shz.example;

import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import shz.core.PRException;
import shz.core.model.Response;
import shz.core.msg.ClientFailureMsg;
import shz.spring.ServletHelp;

@Validated
@RestController
public class ExampleController {
    /**
     * Used as log::error in json(), so ServletHelp writes the error line under this class's
     * logger.
     */
    private final static Logger log = LoggerFactory.getLogger(ExampleController.class);

    /**
     * Serves as /valid's input and output and as /dates' output; its fields are public, so Jackson
     * binds and writes them directly.
     */
    public static class Form {
        @NotBlank(message = "名称不能为空")
        public String name;
        public Date date;
        public LocalDate localDate;
        public LocalDateTime localDateTime;
        public LocalTime localTime;
    }

    /** JSON 请求体校验,日期类型按固定格式读写 */
    @PostMapping("/valid")
    Form valid(@Valid @RequestBody Form form) {
        // Returns the bound form unchanged, so the response shows how each date field was read and
        // then written back.
        return form;
    }

    /** @Validated 参数校验 */
    @GetMapping("/validated")
    int validated(@Min(value = 0, message = "年龄不能小于0") @RequestParam int age) {
        // Reached only when age >= 0; age=-1 is rejected before the body runs.
        return age;
    }

    /** client=true 时抛出客户端失败,否则抛出普通异常 */
    @GetMapping("/fail")
    void fail(boolean client) {
        // A PRException carrying a client failure is expected to come back as code 400; the
        // IllegalStateException below comes back as 500 and is logged.
        if (client) throw new PRException(ClientFailureMsg.fail("客户端失败"));
        throw new IllegalStateException("服务端失败");
    }

    /** 子线程中未捕获的异常被记录 */
    @GetMapping("/thread")
    String thread() throws InterruptedException {
        // The name example-thread is what the test looks for in the logged line.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("子线程异常");
        }, "example-thread");
        thread.start();
        // join() holds the request until the thread has ended, so the uncaught-exception log line
        // is written before "ok" is returned.
        thread.join();
        return "ok";
    }

    /**
     * The tests expect the aspect to turn the result into "mark(hello)" and to log this value.
     */
    @ExampleApplication.Mark("mark")
    @GetMapping("/mark")
    String mark() {
        return "hello";
    }

    /** 请求参数转为日期类型 */
    @GetMapping("/dates")
    Form dates(@RequestParam(required = false) Date date, @RequestParam(required = false) LocalDate localDate,
               @RequestParam(required = false) LocalDateTime localDateTime, @RequestParam(required = false) LocalTime localTime) {
        // Every parameter is optional; an absent one stays null, and a blank localDate or
        // localTime converts to null.
        Form form = new Form();
        form.date = date;
        form.localDate = localDate;
        form.localDateTime = localDateTime;
        form.localTime = localTime;
        return form;
    }

    /** @RequestBody 之后再次读取请求体 */
    @RequestMapping({"/body", "/raw/body"})
    Map<String, Object> body(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        // LinkedHashMap keeps "parsed" before "raw" in the JSON, which the tests compare as exact
        // strings.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("parsed", body);
        // Reads the body again after @RequestBody has consumed it; the tests expect the original
        // text for POST /body but an empty string for DELETE and for /raw/body.
        map.put("raw", ServletHelp.getRequestBody(request));
        return map;
    }

    @RequestMapping({"/xss", "/raw/xss"})
    String xss(@RequestParam String text) {
        // Echoes the value as the handler receives it; the tests expect "alert(1)" through /xss,
        // while /raw/xss keeps the markup.
        return text;
    }

    @GetMapping("/locale")
    String locale() {
        // Reports the locale resolved for this request; a locale request parameter switches it for
        // the session.
        return LocaleContextHolder.getLocale().toString();
    }

    /** 客户端 IP、是否 ajax、查询参数 JSON */
    @GetMapping("/client")
    Map<String, Object> client() {
        // Gets the current request from ServletHelp instead of taking it as a handler parameter.
        HttpServletRequest request = ServletHelp.getRequest();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ip", ServletHelp.getIp(request));
        map.put("ajax", ServletHelp.isAjax(request));
        // For a GET, the tests expect the query parameters as a JSON string, or null when there
        // are none.
        map.put("query", ServletHelp.getRequestBody(request));
        return map;
    }

    @GetMapping("/json")
    void json(boolean error, HttpServletResponse response) {
        // error=true passes an exception and log::error, giving code 500 and a logged line;
        // otherwise a fail Response gives code 400.
        if (error) ServletHelp.responseJson(response, null, new IllegalStateException("出错了"), log::error);
        else ServletHelp.responseJson(response, null, Response.fail(ClientFailureMsg.fail("请求失败")));
    }

    @GetMapping("/html")
    void html(HttpServletResponse response) {
        // The bytes are UTF-8, and the tests expect the content type text/html;charset=utf-8.
        ServletHelp.responseView(response, null, "<h1>你好</h1>".getBytes(StandardCharsets.UTF_8));
    }

    @GetMapping("/image")
    void image(HttpServletResponse response) {
        ServletHelp.responseImage(response, null, null, logo());
    }

    /** 从 offset 处开始下载,不传时从头下载 */
    @GetMapping("/download")
    void download(@RequestParam(defaultValue = "0") long offset, HttpServletResponse response) {
        // offset skips that many leading bytes; with offset=5 the tests expect a Content-Length of
        // the file size minus 5 and the bytes from index 5 on.
        ServletHelp.download(response, null, null, "logo.png", logo(), offset);
    }

    /** 支持 mark 的流,ServletHelp 据文件头判断类型 */
    private BufferedInputStream logo() {
        // A new stream is opened on each call because each response consumes it.
        return new BufferedInputStream(getClass().getResourceAsStream("/logo.png"));
    }
}
