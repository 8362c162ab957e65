/*
 * Drives SunmiHardwareBridgeSunmi through print, updateDisplay, openCashDrawer and getStatus, then
 * checks what StandInPrinterDevice recorded: text on paper, text on its LCD, and drawer openings.
 * Each test gets a new bridge, started in connect and stopped in disconnect. The device comes from
 * StandInPrinterDevice.get() when the test instance is built, and some tests reset it or change
 * its state or LCD methods partway through. Requests are written as JSON and parsed with Gson, so
 * the keys in these strings must match the serialized names of the request models.
 */
package com.prisatro.sunmibridge.bridge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.Message;
import com.prisatro.sunmibridge.bridge.model.PrintRequest;
import com.prisatro.sunmibridge.ui.SecondaryDisplayController;
import com.sunmi.peripheral.printer.StandInPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that printing and the displays rest on, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class SunmiHardwareBridgeSunmiTest {

    private final Gson gson = new Gson();
    private final StandInPrinterDevice printer = StandInPrinterDevice.get();
    private Application app;
    private SunmiHardwareBridgeSunmi bridge;

    @Before
    public void connect() throws Exception {
        app = TestSupport.device();
        // The null controller leaves this bridge without a secondary screen, so its display
        // updates can only reach the VFD; the display test that needs a screen builds a second
        // bridge with a controller.
        bridge = new SunmiHardwareBridgeSunmi(app, null, true);
        bridge.start();
    }

    @After
    public void disconnect() {
        // Some tests call stop themselves, so this second stop must not throw.
        bridge.stop();
    }

    /**
     * Both the request and the result pass through Gson, so the assertions can match fragments of
     * the result's JSON such as "successful":true or an error code.
     */
    private String print(String json) {
        return gson.toJson(bridge.print(gson.fromJson(json, PrintRequest.class)));
    }

    /**
     * The Message is returned as an object, so display tests can check code, title and body
     * separately.
     */
    private Message display(String json) {
        return bridge.updateDisplay(gson.fromJson(json, DisplayUpdateRequest.class));
    }

    @Test
    public void payloadsAreTriedImageEscposLinesOrderHtml() {
        // The value %%% holds characters outside the base64 alphabet, so the image payload fails
        // and the bridge moves on to escpos, which prints; the lines entry that follows is never
        // reached.
        assertTrue(print("{\"job_id\":\"a\",\"cut\":false,\"content\":{\"image_base64\":\"%%%\","
                + "\"escpos\":\"G0BIZWxsbwo=\",\"lines\":[\"never\"]}}").contains("\"successful\":true"));
        assertEquals("<1B>@Hello\n", printer.paperLog());

        printer.reset();
        // With no image or escpos payload, lines take priority over html, and the spaces around "
        // one " are trimmed before the line prints.
        print("{\"job_id\":\"b\",\"cut\":false,\"content\":{\"lines\":[\" one \"],\"html\":\"<b>never</b>\"}}");
        assertEquals("one\n", printer.paperLog());

        printer.reset();
        // An order takes priority over html. The item's empty name prints as "Item", qty 3 at 2.50
        // gives 7.50, and total and paid print with two decimals followed by the currency.
        print("{\"job_id\":\"c\",\"cut\":false,\"content\":{\"html\":\"<p>never</p>\",\"order\":{\"order_id\":\"42\","
                + "\"currency\":\"EUR\",\"total\":7.5,\"paid\":10,\"items\":[{\"name\":\"\",\"qty\":3,\"price\":2.5}]}}}");
        assertEquals("SUNMI POS RECEIPT\nOrder: 42\n--------------------------------\nItem\n  3 x 2.50 = 7.50\n"
                + "--------------------------------\nTOTAL  7.50 EUR\nPAID   10.00 EUR\n", printer.paperLog());

        printer.reset();
        // When html is the only payload, its text prints with the tags removed.
        print("{\"job_id\":\"d\",\"cut\":false,\"content\":{\"html\":\"Hello <b>there</b>\"}}");
        assertEquals("Hello there\n", printer.paperLog());

        // An empty lines list counts as no content, and a request with no job_id gets the same
        // code even though it has a line.
        assertTrue(print("{\"job_id\":\"e\",\"content\":{\"lines\":[]}}").contains("PRINTER_EMPTY_CONTENT"));
        assertTrue(print("{\"content\":{\"lines\":[\"x\"]}}").contains("PRINTER_EMPTY_CONTENT"));
    }

    @Test
    public void printerStateDecidesWhetherAJobPrints() {
        String job = "{\"job_id\":\"s\",\"content\":{\"lines\":[\"x\"]}}";
        // These are the state values the tests cover: 4 gives PRINTER_FAILED with an out-of-paper
        // body, 0 makes the state probe fail, and 2 lets the job print.
        printer.setState(4);
        assertTrue(print(job).contains("\"code\":\"PRINTER_FAILED\",\"title\":\"Printer cannot print\",\"body\":\"Printer is out of paper\""));
        printer.setState(0);
        assertTrue(print(job).contains("\"code\":\"PRINTER_NOT_AVAILABLE\",\"title\":\"Printer not available\",\"body\":\"Printer state probe failed\""));
        // Neither refused job put anything on paper.
        assertEquals("", printer.paperLog());
        printer.setState(2);
        assertTrue(print(job).contains("\"successful\":true"));
        // After stop, print reports that the service is not connected.
        bridge.stop();
        assertTrue(print(job).contains("SUNMI printer service is not connected"));
    }

    @Test
    public void theBufferCommitsAWholeJobAndDropsAFailedOne() {
        // The fault is injected into the device's next command, so it hits this two-line job
        // partway through.
        printer.failNextCommand("print head fault");
        String failed = print("{\"job_id\":\"f\",\"content\":{\"lines\":[\"x\",\"y\"]}}");
        assertTrue(failed, failed.contains("\"title\":\"Printer payload failed\",\"body\":\"print head fault\""));
        // The paper log stays empty even though the job had started, so a job is only committed
        // when all of its commands succeed.
        assertEquals("", printer.paperLog());

        // Nothing from the failed job is left over, so the next job prints exactly its own two
        // lines.
        assertTrue(print("{\"job_id\":\"g\",\"cut\":false,\"content\":{\"lines\":[\"x\",\"y\"]}}").contains("\"successful\":true"));
        assertEquals("x\ny\n", printer.paperLog());
    }

    @Test
    public void vfdShowsTheAmountOfEachStateInSevenCharacters() {
        // The secondary display is turned off so that only the VFD changes, and its text is read
        // back through lcdText.
        String vfd = ",\"vfd_enabled\":true,\"secondary_display_enabled\":false";
        display("{\"state\":\"cart\"" + vfd + ",\"items\":[{\"qty\":9,\"price\":1},{\"qty\":3,\"price\":2.5}]}");
        assertEquals("7.50", printer.lcdText());
        // In the done state the VFD shows paid minus total, 10 - 8.5 = 1.50, even though change is
        // sent as 0.
        display("{\"state\":\"done\"" + vfd + ",\"total\":8.5,\"paid\":10,\"change\":0}");
        assertEquals("1.50", printer.lcdText());
        // Amounts must fit in seven characters: 12345.678 is shown with one decimal, as 12345.7.
        display("{\"state\":\"payment\"" + vfd + ",\"total\":12345.678}");
        assertEquals("12345.7", printer.lcdText());
        // When even the integer part is too long, the leading digits are dropped: 123456789 keeps
        // its last seven digits, 3456789, and -12345678 keeps the sign and its last six digits,
        // -345678.
        display("{\"state\":\"payment\"" + vfd + ",\"total\":123456789}");
        assertEquals("3456789", printer.lcdText());
        display("{\"state\":\"payment\"" + vfd + ",\"total\":-12345678}");
        assertEquals("-345678", printer.lcdText());
    }

    @Test
    public void lcdFallsBackToTwoLinesThenReportsNoVfd() {
        String payment = "{\"state\":\"payment\",\"vfd_enabled\":true,\"secondary_display_enabled\":false,\"total\":4}";
        // With the first LCD method off and the second on, the update still succeeds by writing
        // TOTAL and the amount on two lines.
        printer.setLcdMethods(false, true);
        Message twoLines = display(payment);
        assertEquals("OK", twoLines.getCode());
        assertEquals("TOTAL\n4.00", printer.lcdText());

        // With both methods off, the VFD is reported as unavailable, and the body starts with the
        // failure of the digital fallback.
        printer.setLcdMethods(false, false);
        Message none = display(payment);
        assertEquals("DISPLAY_NOT_AVAILABLE", none.getCode());
        assertEquals("VFD not available", none.getTitle());
        assertTrue(none.getBody().startsWith("Model does not support SUNMI LCD methods and PrinterX digital fallback failed"));
    }

    @Test
    public void eitherDisplayWorkingIsOkElseTheVfdFailureIsReported() {
        printer.setLcdMethods(false, false);
        // This bridge has no controller and the VFD cannot work, so the VFD failure is what the
        // update reports.
        Message vfdFailure = display("{\"state\":\"cart\",\"vfd_enabled\":true}");
        assertEquals("VFD not available", vfdFailure.getTitle());

        // Asking for neither display still returns OK, and the body echoes the state in lower
        // case: "Cart" becomes "cart".
        Message neither = display("{\"state\":\"Cart\",\"vfd_enabled\":false,\"secondary_display_enabled\":false}");
        assertEquals("OK", neither.getCode());
        assertEquals("cart", neither.getBody());

        // With a controller attached, a working secondary screen makes the update OK even though
        // the VFD still has no LCD method.
        SecondaryDisplayController controller = new SecondaryDisplayController(app, "");
        SunmiHardwareBridgeSunmi withScreen = new SunmiHardwareBridgeSunmi(app, controller, true);
        withScreen.start();
        Message one = withScreen.updateDisplay(gson.fromJson("{\"state\":\"payment\",\"vfd_enabled\":true,\"secondary_display_enabled\":true}",
                DisplayUpdateRequest.class));
        assertEquals("OK", one.getCode());
        assertEquals("Display updated", one.getTitle());
        // disconnect only stops the default bridge, so this controller is stopped here.
        controller.stop();
    }

    @Test
    public void theDrawerNeedsTheConnectedService() {
        // A null argument is accepted, and the drawer opens exactly once.
        assertEquals("OK", bridge.openCashDrawer(null).getCode());
        assertEquals(1, printer.drawerOpenings());
        bridge.stop();
        // After stop, the drawer call and getStatus both report every device as unavailable.
        assertEquals("CASHDRAWER_NOT_AVAILABLE", bridge.openCashDrawer(null).getCode());
        assertTrue(gson.toJson(bridge.getStatus()).contains("\"printer\":false,\"display\":false,\"cashdrawer\":false"));
    }
}
