/*
 * Reports whether a host flag is set and when it last changed, kept as unparsed text.
 */
package my.altetia.roomietools.model;

public class IrRefreshByOutsource
{
    private boolean is_host;
    private String is_host_updated_at;

    public boolean isIs_host() {
        return is_host;
    }

    public String getIs_host_updated_at() {
        return is_host_updated_at;
    }
}
