package com.garvotra.datamanager.sql;

import com.garvotra.scraper.ScrapingSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public class HSqlDataWriter extends SqlDataWriter {

    public HSqlDataWriter(SqlDataManager dm, ScrapingSession session,
                          Level ERROR_LEVEL, ConcurrentHashMap lastAi) {
        super(dm, session, ERROR_LEVEL, lastAi);
    }

    @Override
    protected long retrieveLastKey(PreparedStatement ps) throws SQLException {
        // fetch the last inserted pk
        long lastPK = -1;
        // HSQLDB's identity() gives the last identity value generated on this connection. The
        // result is -1 if no row comes back. HSQLDB 2.x refuses executeQuery(String) on a
        // PreparedStatement, so the call runs on its own Statement.
        Statement st = ps.getConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery("call identity()");
            if (rs.next()) {
                lastPK = rs.getLong(1);
            }
        } finally {
            st.close();
        }
        return lastPK;

    }

}
