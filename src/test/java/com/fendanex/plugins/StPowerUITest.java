/*
 * Drives the power and sample-size window first through host javacall commands and then through
 * Swing on the event thread. init opens the frame and selects the tree node for the named
 * analysis. The filter field narrows the dialog buttons, a button click prints its dialog command
 * to the host, and close disposes the frame. Every Swing read runs through onEdt or inside a
 * waitFor condition.
 */
package com.fendanex.plugins;

import static com.fendanex.Screens.onEdt;
import static com.fendanex.Screens.waitFor;
import static com.fendanex.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Host;
import com.fendanex.Resource;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The power and sample-size browser, opened and driven as the host does (needs a display: Xvfb). */
class StPowerUITest {

    /**
     * Returns null when no showing frame has the title, which the waitFor checks use to see the
     * window open and close.
     */
    private static Frame frame() {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && Resource.getUIEX("POWER_TITLE").equals(f.getTitle())) return f;
        return null;
    }

    private static String selectedNode() {
        // String.valueOf turns an empty selection into "null" instead of throwing.
        return String.valueOf(find(frame(), JTree.class).get(0).getLastSelectedPathComponent());
    }

    private static List<String> buttons() {
        List<String> labels = new ArrayList<>();
        for (JButton b : find(frame(), JButton.class))
            if (b.getText().startsWith("<html>")) labels.add(b.getText()); // not the scroll bars' arrows
        return labels;
    }

    private static void filter(String text) throws Exception {
        // Sets the text on the event thread, as Swing components require.
        onEdt(() -> {
            find(frame(), JTextField.class).get(0).setText(text);
            return null;
        });
    }

    private static String html(String key) {
        // Button labels are the resource text wrapped in html tags, so comparisons must use the
        // same wrapping.
        return "<html>" + Resource.getUIEX(key) + "</html>";
    }

    @Test
    void opensSelectsFiltersAndHandsOnTheDialog() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

        // Called with StPower, init opens the window at the population-parameter node, which is
        // checked below.
        Host.run("javacall com.fendanex.plugins.StPowerUI init, args(StPower)");
        assertEquals(0, Host.rc);
        waitFor(() -> frame() != null && !buttons().isEmpty());
        assertEquals(Resource.getUIEX("POWER_NODE_POPULATION_PARAM"), onEdt(StPowerUITest::selectedNode));
        assertTrue(onEdt(StPowerUITest::buttons).contains(html("POWER_LBL_ONECORR")));

        // the filter matches the texts, not the label markup
        filter("html");
        // Every label's markup contains "html", so an empty list shows that the markup is not
        // searched.
        waitFor(() -> buttons().isEmpty());

        // the filter keeps the mean dialogs only
        filter("mean");
        waitFor(() -> !buttons().isEmpty());
        assertFalse(onEdt(StPowerUITest::buttons).contains(html("POWER_LBL_ONECORR")));
        List<String> shown = onEdt(StPowerUITest::buttons);
        assertTrue(shown.contains(html("POWER_LBL_ONEMEAN")) && shown.contains(html("POWER_LBL_TWOMEANS")), shown.toString());

        // a button hands its dialog to the host
        String out = Host.printed(printed -> onEdt(() -> {
            for (JButton b : find(frame(), JButton.class))
                if (b.getText().equals(html("POWER_LBL_ONEMEAN"))) b.doClick();
            return null;
        }));
        assertTrue(out.contains("power_onemean"), out);

        // called again for the confidence intervals: that node is selected
        Host.run("javacall com.fendanex.plugins.StPowerUI init, args(StCIWidth)");
        // Polled rather than asserted once, since the selection may change after init returns.
        waitFor(() -> Resource.getUIEX("POWER_NODE_CONFIDENCE_INTERVAL").equals(selectedNode()));
        filter("twomeans");
        // With the confidence-interval node selected, "twomeans" leaves exactly one button.
        waitFor(() -> buttons().equals(List.of(html("POWER_LBL_CI_TWOMEANS"))));

        Host.run("javacall com.fendanex.plugins.StPowerUI close");
        assertEquals(0, Host.rc);
        waitFor(() -> frame() == null);
        // Checked again on the event thread after the wait, to confirm the frame is still gone.
        assertFalse(onEdt(() -> frame() != null));
    }
}
