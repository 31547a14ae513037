// Stand-in for the host program Fendanex: the session's data source names, in the order `jdbc add`
// made them. Screens read the list on the event thread while commands change it, so it is copied on
// each change.
package com.fendanex.jdbc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StJdbcDsnUtil {

    public static final List<StJdbcDsn> m_dsnList = new CopyOnWriteArrayList<>();
}
