/*
 * Menu action that opens the TFS line-counting dialog, seeded with the last used extract folder
 * from dashboard settings. It also acts as the dialog's callback, so after each successful count
 * the base folder in use is saved back under the same setting key.
 */
package com.velviza.davis.tfsloc;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.tool.diff.TemplateFilterLocator;

public class OpenTeamFoundationServerDiffDialogAction extends AbstractAction
        implements TeamFoundationServerDiffDialog.CountCallback {

    public OpenTeamFoundationServerDiffDialogAction() {
        super("TFS LOC Counter");
    }

    public void actionPerformed(ActionEvent e) {
        // Falls back to C:\changes when no folder has been saved yet.
        String baseDirPath = Settings.getVal(
                TeamFoundationServerDiffDialog.BASE_DIR_SETTING,
                "C:\\changes");
        List filters = TemplateFilterLocator.getFilters();
        new TeamFoundationServerDiffDialog(filters, baseDirPath, this);
    }

    public void countPerformed(TeamFoundationServerDiffDialog diff) {
        InternalSettings.set(TeamFoundationServerDiffDialog.BASE_DIR_SETTING,
                diff.getBaseDirPath());
    }

}
