/*
 * Builds HikariCP connection pools for MySQL or SQLite and tests each one before returning it.
 * Each factory configures a pool, borrows one connection, checks it within two seconds, logs a
 * localized success message through the plugin, and returns the pool. On any failure it closes the
 * pool and throws a RuntimeException that wraps the cause. closeQuietly shuts down a pool built
 * here.
 */
package org.raltaria.modernHDV.Auction.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;

import javax.sql.DataSource;

import org.raltaria.modernHDV.ModernHDV;

public class DatabaseManager {

    private final ModernHDV modernHDV;

    public DatabaseManager(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }
    public DataSource createMySqlDataSource(
            String host,
            int port,
            String database,
            String user,
            String password,
            boolean sslEnabled,
            boolean sslRequire,
            boolean sslVerifyCertificate
    ) {

        // Maps the three flags to the driver's sslMode. With SSL off the mode is DISABLED whatever
        // the other two flags say. For example, require=true with verify=false gives REQUIRED, and
        // both false gives PREFERRED.
        String sslMode;
        if (!sslEnabled) {
            sslMode = "DISABLED";
        } else {
            if (sslRequire && sslVerifyCertificate){
                sslMode = "VERIFY_IDENTITY";
            } else if (sslRequire) {
                sslMode = "REQUIRED";
            } else if (sslVerifyCertificate) {
                    sslMode = "VERIFY_CA";
            } else{
                sslMode = "PREFERRED";
            }
        }

        // The three boolean flags are sent as well as sslMode. The cache options let the driver
        // keep up to 250 prepared statements of at most 2048 characters each.
        // rewriteBatchedStatements folds batched inserts into multi-row statements.
        String jdbcUrl =
                "jdbc:mysql://" + host + ":" + port + "/" + database + "?"
                        + "useUnicode=true"
                        + "&characterEncoding=utf8"
                        + "&serverTimezone=UTC"
                        + "&useSSL=" + sslEnabled
                        + "&requireSSL=" + sslRequire
                        + "&verifyServerCertificate=" + sslVerifyCertificate
                        + "&sslMode=" + sslMode
                        + "&cachePrepStmts=true"
                        + "&prepStmtCacheSize=250"
                        + "&prepStmtCacheSqlLimit=2048"
                        + "&useServerPrepStmts=true"
                        + "&rewriteBatchedStatements=true";

        HikariConfig cfg = new HikariConfig();
        cfg.setDriverClassName("com.mysql.cj.jdbc.Driver");
        cfg.setJdbcUrl(jdbcUrl);
        cfg.setUsername(user);
        cfg.setPassword(password);
        // At most 12 connections, with 2 kept idle. Callers wait up to 10 s for a connection, idle
        // ones close after 5 minutes, and every connection is retired after 30 minutes.
        cfg.setMaximumPoolSize(12);
        cfg.setMinimumIdle(2);
        cfg.setConnectionTimeout(10_000L);
        cfg.setIdleTimeout(300_000L);
        cfg.setMaxLifetime(1_800_000L);
        cfg.setPoolName("ModernHDV");

        HikariDataSource dataSource = new HikariDataSource(cfg);

        // Test the connection
        try (Connection connection = dataSource.getConnection()) {
            // isValid takes its timeout in seconds. The IllegalStateException thrown here is
            // caught by the catch below and rethrown wrapped in a RuntimeException.
            if (!connection.isValid(2)) {
                dataSource.close();
                throw new IllegalStateException("Invalid MySQL connection");
            }
            modernHDV.getLogger().info(modernHDV.getLangOrDefault("log-db-connection-success", "[OK] Database connection established successfully."));
        } catch (Exception e) {
            dataSource.close();
            throw new RuntimeException("Unable to connect to MySQL: " + e.getMessage(), e);
        }

        return dataSource;
    }

    public DataSource createSqliteDatasource(File dbfile) {

        String jdbcUrl = "jdbc:sqlite:" + dbfile.getAbsolutePath();

        HikariConfig cfg = new HikariConfig();
        cfg.setJdbcUrl(jdbcUrl);
        // With one pooled connection, every caller waits for that single connection, so SQLite
        // access happens one caller at a time. SELECT 1 serves as the liveness query.
        cfg.setMaximumPoolSize(1);
        cfg.setMinimumIdle(1);
        cfg.setConnectionTimeout(10_000L);
        cfg.setMaxLifetime(1_800_000L);
        cfg.setConnectionTestQuery("SELECT 1");
        cfg.setPoolName("ModernHDV");

        HikariDataSource dataSource = new HikariDataSource(cfg);

        // Test the connection
        try (Connection connection = dataSource.getConnection()) {
            if (!connection.isValid(2)) {
                dataSource.close();
                throw new IllegalStateException("Invalid SQLite connection");
            }
            modernHDV.getLogger().info(modernHDV.getLangOrDefault("log-db-connection-success", "[OK] Database connection established successfully."));
        } catch (Exception e) {
            dataSource.close();
            throw new RuntimeException("Unable to connect to SQLite: " + e.getMessage(), e);
        }

        return dataSource;
    }

    /**
     * Only HikariDataSource instances are closed; any other DataSource, or null, is ignored
     * without error.
     */
    public static void closeQuietly(DataSource ds) {
        if (ds instanceof HikariDataSource h) {
            h.close();
        }
    }
}
