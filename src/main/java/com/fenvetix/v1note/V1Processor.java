package com.fenvetix.v1note;

import com.versionone.om.Iteration;
import com.versionone.om.PrimaryWorkitem;
import com.versionone.om.Project;
import com.versionone.om.V1Instance;
import com.versionone.om.filters.PrimaryWorkitemFilter;

import java.util.ArrayList;

public class V1Processor {

    // The connection made at login.
    public static V1Instance v1;

    /**
     * Returns the primary work items (stories and defects) of the named iteration in the named
     * project. Only the closed ones are returned unless incomplete items are included.
     */
    public static ArrayList<PrimaryWorkitem> getPrimaryWorkitems(String projectName, String iterationName,
                                                                 boolean includeIncompleteItems) {
        Project project = v1.get().projectByName(projectName);
        PrimaryWorkitemFilter filter = new PrimaryWorkitemFilter();
        for (Iteration i : project.getIterations(null)) {
            if (i.getName().equals(iterationName)) {
                filter.iteration.add(i);
            }
        }
        ArrayList<PrimaryWorkitem> workitems = new ArrayList<>();
        for (PrimaryWorkitem workitem : project.getPrimaryWorkitems(filter)) {
            if (includeIncompleteItems || workitem.isClosed()) {
                workitems.add(workitem);
            }
        }
        return workitems;
    }
}
