/*
 * Holds a group's details: flag, redirect, session, name data, participants, and the settings for
 * renaming the group and editing its participants. Only getSession guards against null, turning it
 * into a stored empty string. The other getters return fields as held, so any of them may be null.
 */
package my.altetia.roomietools.model;

import java.util.List;

public class GroupInfoModel {

    private boolean flag;
    private RedirectModel redirect;
    private String session;
    private GroupData groupData;
    private Participants participants;
    /**
     * Both use UpdateEdit, each giving a module, a name, a URL and a show flag.
     */
    private UpdateEdit updateGroupName, editGroupParticipants;

    public boolean isFlag() {
        return flag;
    }

    public RedirectModel getRedirect() {
        return redirect;
    }

    public String getSession() {
        if (session == null) {
            session = "";
        }
        return session;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public Participants getParticipants() {
        return participants;
    }

    public UpdateEdit getUpdateGroupName() {
        return updateGroupName;
    }

    public UpdateEdit getEditGroupParticipants() {
        return editGroupParticipants;
    }

    public class UpdateEdit {
        private String module;
        private String name;
        private String url;
        private boolean show;

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public String getModule() {
            return module;
        }

        public boolean isShow() {
            return show;
        }
    }

    public class Participants {

        private boolean flag;
        private int total;
        /**
         * Reuses the staff entry type from GroupStaffModel. total is a separate count and is not
         * checked against the size of this list.
         */
        private List<GroupStaffModel.Staffs.StaffModel> list;

        public boolean isFlag() {
            return flag;
        }

        public List<GroupStaffModel.Staffs.StaffModel> getList() {
            return list;
        }

        public int getTotal() {
            return total;
        }
    }

    public class GroupData {

        private String name;
        private boolean flag;

        public boolean isFlag() {
            return flag;
        }

        public String getName() {
            return name;
        }
    }
}
