/*
 * Holds a group's staff roster together with a flag, redirect, session and two URL holders, all
 * read through getters, so the values are set from outside this class. Staffs and StaffModel are
 * non-static inner classes, so each needs an enclosing instance. The only setter is
 * setIs_participant, which changes a staff member's participation in place on the list that
 * getList returns.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class GroupStaffModel
{
    private boolean flag;
    private RedirectModel redirect;
    private String session;
    private AddUpdateGroup addGroup;
    private AddUpdateGroup updateGroupParticipants;
    private Staffs staffs;

    public boolean isFlag() {
        return flag;
    }

    public RedirectModel getRedirect() {

        return redirect;
    }

    public String getSession() {

        // A null session is replaced by an empty string and stored, so later calls never see null.
        if (session == null)
            session = "";

        return session;
    }

    public Staffs getStaffs() {
        return staffs;
    }



    public class Staffs
    {
        private int total;
        private boolean flag;
        private List<StaffModel> list;

        public boolean isFlag() {
            return flag;
        }

        public List<StaffModel> getList() {

            // Creates and keeps an empty list on first call if none was set, so changes made to
            // the returned list stay in this object.
            if (list == null)
                list = new ArrayList<>();

            return list;
        }

        public int getTotal() {
            return total;
        }

        public class StaffModel
        {
            private int id;
            private String name;
            private boolean is_participant;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public boolean isIs_participant() {
                return is_participant;
            }

            public void setIs_participant(boolean is_participant) {
                this.is_participant = is_participant;
            }
        }
    }




    public class AddUpdateGroup
    {

        private String url;

        public String getUrl() {
            return url;
        }
    }

    public AddUpdateGroup getAddGroup() {
        return addGroup;
    }

    public AddUpdateGroup getUpdateGroupParticipants() {
        return updateGroupParticipants;
    }
}
