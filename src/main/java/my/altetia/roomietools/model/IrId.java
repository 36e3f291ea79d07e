/*
 * Holds a connection id and a refresh flag, which start at zero and false and can only be read
 * afterwards.
 */
package my.altetia.roomietools.model;

public class IrId
{
    private int connection_id;
    private boolean refresh;

    public IrId()
    {
        super();
        connection_id = 0;
        refresh = false;
    }

    public int getConnection_id() {
        return connection_id;
    }

    public boolean isRefresh() {
        return refresh;
    }
}
