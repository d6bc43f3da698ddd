package IsletJ;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/**
 * Entry point of the plugin: Plugins > IsletJ (see plugins.config).
 */
public class IsletJPlugin implements PlugIn {

    @Override
    public void run(String arg) {
        new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
    }
}
