package com.draredor.example;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A small JDBC program to run under the agent with the extension: it binds values through
 * PreparedStatement and CallableStatement setters on an in-memory H2 database and prints what it
 * reads.
 */
public final class JdbcExample {

    private JdbcExample() {}

    public static void main(String[] args) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(64), note NCLOB)");
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO items (id, name, note) VALUES (?, ?, ?)")) {
                NClob note = connection.createNClob();
                note.setString(1, "fresh");
                insert.setInt(1, 7);
                insert.setString(2, "apple");
                insert.setNClob(3, note);
                System.out.println("inserted rows: " + insert.executeUpdate());
            }

            // The same id again breaks the primary key: this execute fails.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO items (id, name) VALUES (?, ?)")) {
                insert.setInt(1, 7);
                insert.setString(2, "pear");
                insert.executeUpdate();
            } catch (SQLException e) {
                System.out.println("second insert refused: " + e.getSQLState());
            }

            try (PreparedStatement select = connection.prepareStatement("SELECT name FROM items WHERE id = ?")) {
                select.setInt(1, 7);
                try (ResultSet resultSet = select.executeQuery()) {
                    while (resultSet.next()) {
                        System.out.println("selected name: " + resultSet.getString(1));
                    }
                }
            }

            // H2 names a callable statement's parameters after its result columns: "?1", "?2".
            try (CallableStatement call = connection.prepareCall("SELECT ?, ?")) {
                call.setString("?1", "pear");
                call.setInt(2, 3);
                call.registerOutParameter("?2", Types.INTEGER);
                call.execute();
                System.out.println("called, out parameter: " + call.getInt("?2"));
            }
        }
    }
}
