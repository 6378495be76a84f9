/*
 * Keeps auction-house listings in a SQLite database reached through a DataSource, and records
 * purchases in a journal beside two queue tables, one for seller payouts and one for item
 * deliveries. initTables has to run before the other methods, because it creates or migrates the
 * five tables and their indexes and then backfills category, material and request_id on older
 * rows. saveAuction and saveAuctions write listings, and the read methods turn rows back into
 * Auction objects, either all of them or one page filtered by category, seller or material.
 * buyAuction charges the buyer through the money backend, removes the listing and queues the
 * payout and the delivery in one transaction, then pays the seller and finishes the journal row
 * asynchronously. reconcilePurchaseJournalAtStartup later re-derives each open journal row's state
 * from which tables still hold its auction.
 */
package org.raltaria.modernHDV.Auction.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.raltaria.modernHDV.Auction.Auction;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Auction.AuctionStored;
import org.raltaria.modernHDV.Economy.MoneyBackendInterface;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.ItemStackCodec;

public class SqliteAuctionRepository implements AuctionRepositoryInterface {
    /**
     * Plugin handle used for log output, localized messages through formatLang, SQL error
     * reporting, and the callSync and runAsync thread hops in buyAuction.
     */
    private final ModernHDV modernHDV;
    /**
     * Economy backend; only buyAuction uses it, for the buyer withdrawal, refunds after a
     * rollback, and the seller deposit after commit.
     */
    private final MoneyBackendInterface moneyBackend;
    /**
     * Each public method borrows its own connection here and closes it through try-with-resources;
     * no connection is held between calls, and the private helpers work on the connection their
     * caller passes in.
     */
    private final DataSource dataSource;

    public SqliteAuctionRepository(ModernHDV modernHDV, MoneyBackendInterface moneyBackend, DataSource dataSource) {
        this.modernHDV = modernHDV;
        this.moneyBackend = moneyBackend;
        this.dataSource = dataSource;
    }

    /**
     * Creates every table and index with IF NOT EXISTS and adds columns that older databases lack,
     * so it can run on each start. Returns true only when every step, including both backfills,
     * finished without a SQLException.
     */
    @Override
    public boolean initTables() {
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement("CREATE TABLE IF NOT EXISTS market_items(id INTEGER PRIMARY KEY AUTOINCREMENT, item BLOB NOT NULL, price REAL NOT NULL, seller TEXT NOT NULL, category TEXT NULL, material TEXT NULL, request_id TEXT NULL)")) {
                stmt.executeUpdate();
            }

            // Migration: ensure category/material/request_id columns exist on older installs
            ensureSqliteColumn(conn, "market_items", "category", "TEXT NULL");
            // Both columns must exist before the category and material indexes below are built; on
            // a table created before they were added, CREATE INDEX would fail on the missing
            // column.
            ensureSqliteColumn(conn, "market_items", "material", "TEXT NULL");

            // The seller index serves getAuctionsBySellerPage, and the (category, id) index
            // matches getAuctionsByCategoryPage, which filters on category and orders by id
            // descending.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS seller on market_items(seller)")) {
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS category on market_items(category, id)")) {
                stmt.executeUpdate();
            }
            // Serves the material lookup in getAuctionsBySearchPage.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS material on market_items(material)")) {
                stmt.executeUpdate();
            }
            // The request_id column has to be ensured before the unique index on it is created in
            // the next statement.
            ensureSqliteColumn(conn, "market_items", "request_id", "TEXT NULL");
            // SQLite treats NULLs as distinct in a UNIQUE index, so any number of listings may
            // lack a request_id, while two listings with the same non-null id are rejected.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE UNIQUE INDEX IF NOT EXISTS ux_market_items_request_id ON market_items(request_id)")) {
                stmt.executeUpdate();
            }

            // UNIQUE(auction_id) allows at most one payout row per sold listing, and the CHECK
            // constraint limits status to PENDING, PROCESSING and PAID.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE TABLE IF NOT EXISTS pending_payouts (id INTEGER PRIMARY KEY AUTOINCREMENT, seller TEXT NOT NULL, amount REAL NOT NULL, auction_id BIGINT NOT NULL, status TEXT NOT NULL DEFAULT 'PENDING' CHECK (status IN ('PENDING','PROCESSING','PAID')), created_at TEXT DEFAULT CURRENT_TIMESTAMP, processing_started_at BIGINT NULL, paid_at BIGINT NULL, payment_ref TEXT NULL, tries INTEGER NOT NULL DEFAULT 0, last_error TEXT NULL, UNIQUE(auction_id))")) {
                stmt.executeUpdate();
            }
            // Each definition here that says NOT NULL also carries a DEFAULT, because SQLite will
            // not add a NOT NULL column to a table with existing rows unless it has one.
            ensureSqliteColumn(conn, "pending_payouts", "status", "TEXT NOT NULL DEFAULT 'PENDING'");
            ensureSqliteColumn(conn, "pending_payouts", "processing_started_at", "BIGINT NULL");
            ensureSqliteColumn(conn, "pending_payouts", "paid_at", "BIGINT NULL");
            ensureSqliteColumn(conn, "pending_payouts", "payment_ref", "TEXT NULL");
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS idx_pending_payouts_seller on pending_payouts(seller)")) {
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS idx_pending_payouts_created on pending_payouts(created_at)")) {
                stmt.executeUpdate();
            }

            // auction_id is the primary key, so each auction can have one journal row. buyAuction
            // inserts here before any money moves, which makes a second purchase attempt on the
            // same id fail at this key.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE TABLE IF NOT EXISTS purchase_journal (auction_id INTEGER PRIMARY KEY, buyer TEXT NOT NULL, seller TEXT NOT NULL, amount REAL NOT NULL, state TEXT NULL, last_error TEXT NULL, tries INTEGER NOT NULL DEFAULT 0, updated_at TEXT DEFAULT CURRENT_TIMESTAMP, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP );")) {
                stmt.executeUpdate();
            }
            // Holds the bought item's bytes for the buyer. The UNIQUE auction_id makes a second
            // delivery for one auction fail instead of duplicating the item.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE TABLE IF NOT EXISTS pending_deliveries (id INTEGER PRIMARY KEY AUTOINCREMENT, buyer TEXT NOT NULL, item BLOB NOT NULL, auction_id BIGINT NOT NULL UNIQUE, tries INTEGER NOT NULL DEFAULT 0, last_error TEXT NULL, created_at TEXT DEFAULT CURRENT_TIMESTAMP );")) {
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS idx_pending_deliveries_buyer ON pending_deliveries(buyer)")) {
                stmt.executeUpdate();
            }

            // Listing requests tracked by request_id, with status limited by CHECK to PENDING,
            // PROCESSING and DONE.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE TABLE IF NOT EXISTS pending_listings (id INTEGER PRIMARY KEY AUTOINCREMENT, seller TEXT NOT NULL, request_id TEXT NOT NULL, item BLOB NOT NULL, price REAL NOT NULL, state TEXT NULL, status TEXT NOT NULL DEFAULT 'PENDING' CHECK (status IN ('PENDING','PROCESSING','DONE')), processing_started_at BIGINT NULL, tries INTEGER NOT NULL DEFAULT 0, last_error TEXT NULL, updated_at TEXT DEFAULT CURRENT_TIMESTAMP, created_at TEXT DEFAULT CURRENT_TIMESTAMP );")) {
                stmt.executeUpdate();
            }
            // The same add-if-missing migration for pending_listings rows created under an older
            // layout.
            ensureSqliteColumn(conn, "pending_listings", "request_id", "TEXT NULL");
            ensureSqliteColumn(conn, "pending_listings", "state", "TEXT NULL");
            ensureSqliteColumn(conn, "pending_listings", "status", "TEXT NOT NULL DEFAULT 'PENDING'");
            ensureSqliteColumn(conn, "pending_listings", "processing_started_at", "BIGINT NULL");
            ensureSqliteColumn(conn, "pending_listings", "tries", "INTEGER NOT NULL DEFAULT 0");
            ensureSqliteColumn(conn, "pending_listings", "last_error", "TEXT NULL");
            ensureSqliteColumn(conn, "pending_listings", "updated_at", "TEXT DEFAULT CURRENT_TIMESTAMP");
            ensureSqliteColumn(conn, "pending_listings", "created_at", "TEXT DEFAULT CURRENT_TIMESTAMP");
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS idx_pending_listings_state on pending_listings(state)")) {
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement("CREATE INDEX IF NOT EXISTS idx_pending_listings_seller on pending_listings(seller)")) {
                stmt.executeUpdate();
            }
            // Only one pending listing may exist per request_id.
            try (PreparedStatement stmt = conn.prepareStatement("CREATE UNIQUE INDEX IF NOT EXISTS ux_pending_listings_request_id ON pending_listings(request_id)")) {
                stmt.executeUpdate();
            }

            // If there are rows with missing category/material, populate them from stored item bytes.
            int missingCategoryOrMaterial = countMissingCategoryOrMaterial(conn);
            // Counting first keeps a normal start to one query, so the backfill and its log line
            // run only when rows need them. Rows the backfill has to skip stay counted, so they
            // are attempted again on every start.
            if (missingCategoryOrMaterial > 0) {
                int updated = backfillMarketItemsCategoryAndMaterial(conn);
                this.modernHDV.getLogger().info(this.modernHDV.formatLang(
                    "log-storage-backfill",
                    "{backend} backfill market_items category/material: {count} rows updated",
                    "{backend}", "SQLite",
                    "{count}", String.valueOf(updated)
                ));
            }

            // Backfill request_id for rows that have none.
            int missingRequestId = countMissingRequestId(conn);
            // Same pattern for request_id: the backfill runs only when at least one row has a NULL
            // or blank id.
            if (missingRequestId > 0) {
                int updated = backfillRequestId(conn);
                this.modernHDV.getLogger().info(this.modernHDV.formatLang(
                    "log-storage-request-id-backfill",
                    "{backend} backfill market_items request_id: {count} rows updated",
                    "{backend}", "SQLite",
                    "{count}", String.valueOf(updated)
                ));
            }
            return true;
        } catch(SQLException sqlError) {
            // Any SQL failure stops the remaining steps, and the method then returns false.
            sqlError.printStackTrace();
            modernHDV.logSqlError("InitTables");
        }
        return false;
    }

    private void ensureSqliteColumn(Connection conn, String table, String column, String definition) throws SQLException {
        if (sqliteColumnExists(conn, table, column)) {
            return;
        }
        try (PreparedStatement stmt = conn.prepareStatement("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition)) {
            stmt.executeUpdate();
            this.modernHDV.getLogger().info(this.modernHDV.formatLang(
                    "log-storage-migration-column-added",
                    "{backend} migration: added column {table}.{column}",
                    "{backend}", "SQLite",
                    "{table}", table,
                    "{column}", column
            ));
        }
    }

    private boolean sqliteColumnExists(Connection conn, String table, String column) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("PRAGMA table_info(" + table + ")");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString("name");
                if (column.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * COALESCE(TRIM(x), '') = '' catches NULL, empty and blank values alike: NULL becomes '', and
     * '  ' trims to ''. The same condition is used by the backfill's SELECT, so the count and the
     * rows the backfill visits agree.
     */
    private int countMissingCategoryOrMaterial(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM market_items WHERE COALESCE(TRIM(category), '') = '' OR COALESCE(TRIM(material), '') = ''"
        );
                ResultSet rs = ps.executeQuery()) {
            // COUNT(*) returns one row; the fallback to 0 only covers an empty result set.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Decodes each incomplete row's item and writes the category and material that saveAuction
     * would have chosen, all in one transaction. The connection's auto-commit setting is saved
     * first and restored in finally, so the shared init connection returns to its earlier mode
     * whether the batch commits or rolls back. The return value counts rows queued, not rows the
     * database reports as changed.
     */
    private int backfillMarketItemsCategoryAndMaterial(Connection conn) throws SQLException {
        int updated = 0;
        boolean oldAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try (PreparedStatement select = conn.prepareStatement(
                "SELECT id, item FROM market_items WHERE COALESCE(TRIM(category), '') = '' OR COALESCE(TRIM(material), '') = ''"
        );
                PreparedStatement update = conn.prepareStatement(
                        "UPDATE market_items SET category = ?, material = ? WHERE id = ?"
                )) {
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    byte[] itemBytes = rs.getBytes("item");

                    ItemStack item;
                    try {
                        // A decode failure skips only this row; it stays incomplete and is logged
                        // again on the next start.
                        item = ItemStackCodec.fromBytes(itemBytes);
                    } catch (RuntimeException ex) {
                        this.modernHDV.getLogger().warning(this.modernHDV.formatLang(
                                "log-storage-migration-skip-invalid-item",
                                "{backend} migration skip auction id={id} (invalid item bytes)",
                                "{backend}", "SQLite",
                                "{id}", String.valueOf(id)
                        ));
                        continue;
                    }

                    // A null decode result is skipped the same way, leaving category and material
                    // empty.
                    if (item == null) {
                        this.modernHDV.getLogger().warning(this.modernHDV.formatLang(
                                "log-storage-migration-skip-null-item",
                                "{backend} migration skip auction id={id} (null item)",
                                "{backend}", "SQLite",
                                "{id}", String.valueOf(id)
                        ));
                        continue;
                    }

                    Material mat = item.getType();
                    List<String> categories = GuiManager.getCategoriefromMaterial(mat);
                    // The first category in the list wins, and a material with no category is
                    // stored as miscellaneous. For example, a material mapped to two categories is
                    // stored under the first one only.
                    String category = categories.isEmpty() ? "miscellaneous" : categories.get(0);

                    update.setString(1, category);
                    // Stores the enum name, the same string getAuctionsBySearchPage compares
                    // against.
                    update.setString(2, mat.toString());
                    update.setLong(3, id);
                    update.addBatch();
                    updated++;
                }
            }
            // The batch runs only after the ResultSet has closed, so no row is rewritten while the
            // SELECT is still stepping over the table. With zero queued rows the batch is skipped
            // and the commit is empty.
            if (updated > 0) {
                update.executeBatch();
            }
            conn.commit();
            return updated;
        } catch (SQLException sqlError) {
            // Rolls back the partial batch and rethrows, so initTables stops and returns false.
            conn.rollback();
            throw sqlError;
        } finally {
            conn.setAutoCommit(oldAutoCommit);
        }
    }

    /**
     * Matches NULL or blank ids. Unlike the category check, a NULL is caught here by IS NULL,
     * since TRIM(NULL) = '' is not true.
     */
    private int countMissingRequestId(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM market_items WHERE request_id IS NULL OR TRIM(request_id) = ''"
        );
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Gives each row without an id a new random UUID string, committed as one batch with the same
     * auto-commit save and restore as the category backfill. A clash between random UUIDs is very
     * unlikely, and one would fail the batch and roll back every row.
     */
    private int backfillRequestId(Connection conn) throws SQLException {
        int updated = 0;
        boolean oldAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try (PreparedStatement select = conn.prepareStatement(
                "SELECT id, request_id FROM market_items WHERE request_id IS NULL OR TRIM(request_id) = ''"
        );
             PreparedStatement update = conn.prepareStatement(
                     "UPDATE market_items SET request_id = ? WHERE id = ?"
             )) {
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    String requestId = UUID.randomUUID().toString();
                    update.setString(1, requestId);
                    update.setLong(2, id);
                    update.addBatch();
                    updated++;
                }
            }
            if (updated > 0) {
                update.executeBatch();
            }
            conn.commit();
            return updated;
        } catch (SQLException sqlError) {
            conn.rollback();
            throw sqlError;
        } finally {
            conn.setAutoCommit(oldAutoCommit);
        }
    }

    /**
     * Inserts one listing, encoding the item and deriving its category and material with the same
     * first-category-or-miscellaneous rule as the backfill. Returns false on any SQL failure,
     * including a request_id that the unique index already holds.
     */
    @Override
    public boolean saveAuction(ItemStack enchere, double price, UUID seller, String requestId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO market_items (item, price, seller, category, material, request_id) VALUES (?, ?, ?, ?, ?, ?)")){

            stmt.setBytes(1, ItemStackCodec.toBytes(enchere));
            stmt.setDouble(2, price);
            stmt.setString(3, seller.toString());

            Material mat = enchere.getType();
            List<String> cats = GuiManager.getCategoriefromMaterial(mat);
            String category = cats.isEmpty() ? "miscellaneous" : cats.get(0);
            stmt.setString(4, category);
            stmt.setString(5, mat.toString());

            // Blank request ids are stored as NULL rather than '', because the unique index lets
            // many NULLs coexist but would admit only one ''.
            if (requestId == null || requestId.isEmpty()) {
                stmt.setNull(6, Types.VARCHAR);
            } else {
                stmt.setString(6, requestId);
            }

            stmt.executeUpdate();
            return true;
        } catch (SQLException sqlError) {
            sqlError.printStackTrace();
            this.modernHDV.logSqlError("SaveEnchere for " + enchere);
            return false;
        }
    }

    /**
     * Inserts all listings in one transaction. INSERT OR IGNORE drops any row whose request_id
     * already exists, so replaying the same list does not duplicate listings that carry ids. The
     * AuctionStored ids are not written, so each inserted row gets a new id. A SQL failure rolls
     * back the whole list and surfaces as a RuntimeException.
     */
    @Override
    public void saveAuctions(List<AuctionStored> auctions) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);

            try (PreparedStatement stmt = conn.prepareStatement("INSERT OR IGNORE INTO market_items (item, price, seller, category, material, request_id) VALUES (?, ?, ?, ?, ?, ?)")){

                for(AuctionStored auction : auctions) {
                    stmt.setBytes(1, auction.getItemBytes());
                    stmt.setDouble(2, auction.getPrice());
                    stmt.setString(3, auction.getSeller().toString());

                        // The item is decoded only to find its material; the bytes written are the
                        // stored ones, unchanged. A skipped entry has already set parameters 1 to
                        // 3 but never reaches addBatch, and the next entry overwrites them.
                        ItemStack decoded = ItemStackCodec.fromBytesOrNull(auction.getItemBytes(), this.modernHDV, auction.getId());
                        if (decoded == null) {
                            // Undecodable items are skipped
                            continue;
                        }
                        Material mat = decoded.getType();
                    List<String> cats = GuiManager.getCategoriefromMaterial(mat);
                    String category = cats.isEmpty() ? "miscellaneous" : cats.get(0);
                    stmt.setString(4, category);
                    stmt.setString(5, mat.toString());

                    String requestId = auction.getRequest_id();
                    if (requestId == null || requestId.isEmpty()) {
                        stmt.setNull(6, Types.VARCHAR);
                    } else {
                        stmt.setString(6, requestId);
                    }
                    stmt.addBatch();
                }
                // One executeBatch and one commit cover the whole list; an empty list commits
                // nothing.
                stmt.executeBatch();
                conn.commit();
            } catch(SQLException sqlError) {
                conn.rollback();
                this.modernHDV.logSqlError("SaveAuctions for " + auctions.size() + " items");
                throw new RuntimeException(sqlError);
            }
        } catch (SQLException sqlError) {
            this.modernHDV.logSqlError("SaveAuctions for " +auctions.size() + " items");
            throw new RuntimeException(sqlError);
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails, so a null result alone
     * does not say which happened.
     */
    @Override
    public Auction getAuction(long id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT item, price, seller FROM market_items WHERE id = ?")) {

            stmt.setLong(1, id);
            try (ResultSet res = stmt.executeQuery()) {
                if (res.next()) {
                    byte[] itembytes = res.getBytes("item");
                    double price = res.getDouble("price");
                    UUID seller = UUID.fromString(res.getString("seller"));
                    return new Auction(id, seller, price, itembytes);
                }
            }
        } catch (SQLException sqlError) {
            sqlError.printStackTrace();
            this.modernHDV.logSqlError("getAuction for " + id);
        }
        return null;
    }

    /**
     * Loads every listing into memory. On a SQL error it returns null, whereas the paged methods
     * below return whatever they had collected.
     */
    @Override
    public List<Auction> getAllAuctions() {
        List<Auction> auctions = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT id, item, price, seller FROM market_items")) {

            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    long id = res.getLong("id");
                    byte[] itemBytes = res.getBytes("item");
                    double price = res.getDouble("price");
                    UUID seller = UUID.fromString(res.getString("seller"));
                    auctions.add(new Auction(id, seller, price, itemBytes));
                }
            }
        } catch (SQLException sqlError) {
            this.modernHDV.logSqlError("GetAllAuctions");
            sqlError.printStackTrace();
            return null;
        }
        return auctions;
    }

    /**
     * Newest first by id. LIMIT takes pageSize, but OFFSET moves by a fixed 36 per page: page 1
     * skips 0 rows, and page 3 skips 72. On a SQL error the rows read so far are returned,
     * possibly none.
     */
    @Override
    public List<Auction> getAuctionsByCategoryPage(String category, int page, int pageSize) {
        List<Auction> allencherelist = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT id, item, price, seller FROM market_items WHERE category = ? ORDER BY id DESC LIMIT ? OFFSET ?;")) {

            stmt.setString(1, category);
            stmt.setInt(2, pageSize);
            // A page of 0 or less gives a negative offset, which SQLite treats as 0.
            stmt.setInt(3, (page - 1) * 36);
            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    long id = res.getLong("id");
                    byte[] itemBytes = res.getBytes("item");
                    double price = res.getDouble("price");
                    UUID seller = UUID.fromString(res.getString("seller"));
                    allencherelist.add(new Auction(id, seller, price, itemBytes));
                }
            }
        } catch (SQLException sqlError) {
            sqlError.printStackTrace();
            this.modernHDV.logSqlError("GetAllAuction");
        }
        return allencherelist;
    }

    /**
     * Same paging as the category query, with OFFSET again stepping by 36 per page. Each Auction
     * takes its seller from the parameter, which equals the row's value under the WHERE clause.
     */
    @Override
    public List<Auction> getAuctionsBySellerPage(UUID seller, int page, int pageSize) {
        List<Auction> toutelesencheres = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT id,  item, price, seller FROM market_items WHERE seller = ? ORDER BY id DESC LIMIT ? OFFSET ?;")) {

            stmt.setString(1, seller.toString());
            stmt.setInt(2, pageSize);
            stmt.setInt(3, (page - 1) * 36);
            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    long id = res.getLong("id");
                    byte[] itemBytes = res.getBytes("item");
                    double price = res.getDouble("price");
                    toutelesencheres.add(new Auction(id, seller, price, itemBytes));
                }
            }
        } catch (SQLException sqlError) {
            this.modernHDV.logSqlError("getAuctionsBySeller");
            sqlError.printStackTrace();
        }

        return toutelesencheres;
    }

    /**
     * Matches the enum name stored by saveAuction or the backfill, so rows whose material is still
     * NULL never appear. Paging and error handling match the category query.
     */
    @Override
    public List<Auction> getAuctionsBySearchPage(Material material, int page, int pageSize) {
        List<Auction> allencherelist = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT id, item, price, seller FROM market_items WHERE material = ? ORDER BY id DESC LIMIT ? OFFSET ?;")) {

            stmt.setString(1, material.toString());
            stmt.setInt(2, pageSize);
            stmt.setInt(3, (page - 1) * 36);
            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    long id = res.getLong("id");
                    byte[] itemBytes = res.getBytes("item");
                    double price = res.getDouble("price");
                    UUID seller = UUID.fromString(res.getString("seller"));
                    allencherelist.add(new Auction(id, seller, price, itemBytes));
                }
            }
        } catch (SQLException sqlError) {
            sqlError.printStackTrace();
            this.modernHDV.logSqlError("GetAllAuction");
        }
        return allencherelist;
    }

    /**
     * Runs the purchase as one transaction on one connection: read the listing, journal it as
     * STARTED, withdraw the price from the buyer, delete the listing, queue the payout and the
     * delivery, then commit. The journal row is first committed in state DELIVERY_ENQUEUED. The
     * money calls sit outside the database transaction, so every rollback after a successful
     * withdrawal is followed by a refund deposit. Returns the bought Auction, or null when the
     * listing is gone, the withdrawal fails, or a SQL step fails.
     */
    @Override
    public Auction buyAuction(UUID buyeruuid, long auctionid) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);

            Auction enchere = null;
            // Decides in the catch whether the buyer has to be refunded.
            boolean buyerDebited = false;
            try (PreparedStatement stmt = conn.prepareStatement("SELECT item, price, seller FROM market_items WHERE id = ?")) {
                stmt.setLong(1, auctionid);
                try (ResultSet res = stmt.executeQuery()) {
                    if (res.next()) {
                        byte[] itembytes = res.getBytes("item");
                        double price = res.getDouble("price");
                        UUID seller = UUID.fromString(res.getString("seller"));
                        enchere = new Auction(auctionid, seller, price, itembytes);
                    } else {
                        // Nothing has been written and no money has moved, so the rollback only
                        // ends the read.
                        conn.rollback();
                        return null;
                    }
                }
                // If a journal row for this auction_id already exists, this insert throws, the
                // catch rolls back, and buyerDebited is still false, so there is nothing to
                // refund. last_error starts as "none" and tries as 0.
                try (PreparedStatement journalInsertStmt = conn.prepareStatement("INSERT INTO purchase_journal(auction_id, buyer, seller, amount, state, last_error, tries, updated_at, created_at)VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    journalInsertStmt.setLong(1, auctionid);
                    journalInsertStmt.setString(2, buyeruuid.toString());
                    journalInsertStmt.setString(3, enchere.getSeller().toString());
                    journalInsertStmt.setDouble(4, enchere.getPrice());
                    journalInsertStmt.setString(5, purchaseAuctionState.STARTED.toString());
                    journalInsertStmt.setString(6, "none");
                    journalInsertStmt.setInt(7, 0);
                    journalInsertStmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                    journalInsertStmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
                    journalInsertStmt.executeUpdate();
                }

                Auction finalEnchere = enchere;
                // The withdrawal goes through callSync, and its result comes back here; a null
                // result counts as a refused withdrawal. The database transaction stays open
                // across this call.
                Boolean withdrew = this.modernHDV.callSync(() -> this.moneyBackend.withdraw(buyeruuid, finalEnchere.getPrice()));
                if (withdrew == null || !withdrew) {
                    // The rollback also discards the STARTED journal row, so a refused payment
                    // leaves no trace in purchase_journal.
                    conn.rollback();
                    return null;
                }
                buyerDebited = true;

                try (PreparedStatement journalDebitedStmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                    journalDebitedStmt.setString(1, purchaseAuctionState.BUYER_DEBITED.toString());
                    journalDebitedStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    journalDebitedStmt.setLong(3, auctionid);
                    journalDebitedStmt.executeUpdate();
                }

                try (PreparedStatement deleteItemStmt = conn.prepareStatement("DELETE FROM market_items WHERE id = ?")) {
                    deleteItemStmt.setLong(1, auctionid);
                    int rows = deleteItemStmt.executeUpdate();
                    // Any count other than 1 means the listing was removed after it was read here.
                    // The buyer has already been charged, so the rollback is followed by a refund
                    // deposit.
                    if (rows != 1) {
                        // Auction no longer in the market -> roll back and refund the buyer
                        conn.rollback();
                        this.modernHDV.callSync(() -> {
                            this.moneyBackend.deposit(buyeruuid, finalEnchere.getPrice());
                            return null;
                        });
                        return null;
                    }
                }

                try (PreparedStatement journalRemovedStmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                    journalRemovedStmt.setString(1, purchaseAuctionState.AUCTION_REMOVED.toString());
                    journalRemovedStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    journalRemovedStmt.setLong(3, auctionid);
                    journalRemovedStmt.executeUpdate();
                }

                // Persist pending payout in the same transaction.
                try (PreparedStatement ins = conn.prepareStatement("INSERT OR IGNORE INTO pending_payouts(seller, amount, auction_id, status, last_error) VALUES (?, ?, ?, ?, ?)")) {
                    // OR IGNORE keeps an existing payout row for this auction_id under the UNIQUE
                    // constraint instead of failing the purchase. last_error holds a placeholder
                    // until a payout attempt records a real one.
                    ins.setString(1, enchere.getSeller().toString());
                    ins.setDouble(2, enchere.getPrice());
                    ins.setLong(3, auctionid);
                    ins.setString(4, "PENDING");
                    ins.setString(5, "pending (not processed yet)");
                    ins.executeUpdate();
                }
                try (PreparedStatement journalPayoutStmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                    journalPayoutStmt.setString(1, purchaseAuctionState.PAYOUT_ENQUEUED.toString());
                    journalPayoutStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    journalPayoutStmt.setLong(3, auctionid);
                    journalPayoutStmt.executeUpdate();
                }

                // A plain INSERT: an existing delivery row for this auction breaks the UNIQUE
                // constraint, which lands in the catch and refunds the buyer, since buyerDebited
                // is already set.
                try (PreparedStatement insertDeliveryStmt = conn.prepareStatement("INSERT INTO pending_deliveries(buyer, item, auction_id) VALUES (?, ?, ?)")) {
                    insertDeliveryStmt.setString(1, buyeruuid.toString());
                    insertDeliveryStmt.setBytes(2, enchere.getItemBytes());
                    insertDeliveryStmt.setLong(3, auctionid);
                    insertDeliveryStmt.executeUpdate();
                }

                try (PreparedStatement journalDeliveryStmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                    journalDeliveryStmt.setString(1, purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                    journalDeliveryStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    journalDeliveryStmt.setLong(3, auctionid);
                    journalDeliveryStmt.executeUpdate();
                }


                // From here on the listing is gone and both queue rows exist; a later failure no
                // longer undoes the sale.
                conn.commit();

                // After commit, run the seller payout on the main thread.
                EconomyResponse pay = this.modernHDV.callSync(() -> this.moneyBackend.deposit(finalEnchere.getSeller(), finalEnchere.getPrice()));
                
                // The seller deposit result is captured before this task is scheduled. On its own
                // connection, the task either clears the payout row and advances the journal, or
                // records the failure on the payout row. This method does not wait for it.
                this.modernHDV.runAsync(() -> {
                    try (Connection payoutConn = dataSource.getConnection()) {
                        if (pay != null && pay.transactionSuccess()) {
                            try (PreparedStatement deleteStmt = payoutConn.prepareStatement("DELETE FROM pending_payouts WHERE auction_id = ?")) {
                                deleteStmt.setLong(1, auctionid);
                                deleteStmt.executeUpdate();
                            }

                            // If the delivery is still pending we cannot mark as DONE immediately.
                            boolean inPendingDeliveries = true;
                            // The journal becomes DONE only when the delivery row is already gone;
                            // otherwise it becomes SELLER_PAID, showing that the item is still
                            // owed to the buyer.
                            try (PreparedStatement checkStmt = payoutConn.prepareStatement("SELECT id FROM pending_deliveries WHERE auction_id = ?")) {
                                checkStmt.setLong(1, auctionid);
                                try (ResultSet deliveryRows = checkStmt.executeQuery()) {
                                    inPendingDeliveries = deliveryRows.next();
                                }
                            }

                            try (PreparedStatement journalStmt = payoutConn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                                journalStmt.setString(1, inPendingDeliveries ? purchaseAuctionState.SELLER_PAID.toString() : purchaseAuctionState.DONE.toString());
                                journalStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                                journalStmt.setLong(3, auctionid);
                                journalStmt.executeUpdate();
                            }
                        } else {
                            // The error text prefers the response's errorMessage, then its type,
                            // and a null response is recorded as "null response". The payout row
                            // stays, with tries raised by one, and the journal keeps
                            // DELIVERY_ENQUEUED.
                            String err = (pay == null) ? "null response" : (pay.errorMessage != null ? pay.errorMessage : pay.type.toString());
                            try (PreparedStatement updateStmt = payoutConn.prepareStatement("UPDATE pending_payouts SET tries = tries + 1, last_error = ? WHERE auction_id = ?")) {
                                updateStmt.setString(1, err);
                                updateStmt.setLong(2, auctionid);
                                updateStmt.executeUpdate();
                            }
                        }
                    } catch (SQLException e) {
                        // A SQL failure in this task is only logged; the payout row and the
                        // journal are left as they were before the task began.
                        this.modernHDV.getLogger().severe(this.modernHDV.formatLang(
                                "log-pending-payout-finalize-failed",
                                "Could not finalize pending payout (auctionId={auctionId})",
                                "{auctionId}", String.valueOf(auctionid)
                        ));
                        e.printStackTrace();
                    }
                });
                return enchere;
            } catch (SQLException sqlError) {
                // A SQL failure before the commit undoes every row of this purchase. If the
                // withdrawal already happened, the price is then deposited back to the buyer.
                conn.rollback();
                this.modernHDV.logSqlError("buyAuction");
                if(buyerDebited) {
                    Auction finalEnchere = enchere;
                    this.modernHDV.callSync(() -> {
                        this.moneyBackend.deposit(buyeruuid, finalEnchere.getPrice());
                        return null;
                    });
                }
                sqlError.printStackTrace();
                return null;
            } finally {
                // Restores auto-commit on every exit path, including the early null returns,
                // before the connection is closed.
                conn.setAutoCommit(true);
            }
        } catch (SQLException sqlError) {
            // Reached when the connection cannot be obtained or put into manual-commit mode.
            this.modernHDV.logSqlError("buyAuction (conn)");
            sqlError.printStackTrace();
            return null;
        }
    }

    /**
     * Removes one listing and returns its contents in a single transaction, without touching
     * money, the journal or the queues. Returns null when the id is absent, the delete removes no
     * row, or SQL fails; an Auction is returned only after the delete has been committed.
     */
    @Override
    public Auction restoreAuction(long auctionId) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // read auction row
                try (PreparedStatement stmt = conn.prepareStatement("SELECT item, price, seller FROM market_items WHERE id = ?")) {
                    stmt.setLong(1, auctionId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (!rs.next()) {
                            conn.rollback();
                            return null;
                        }
                        byte[] itemBytes = rs.getBytes("item");
                        double price = rs.getDouble("price");
                        UUID seller = UUID.fromString(rs.getString("seller"));

                        Auction enchere = new Auction(auctionId,seller, price, itemBytes);

                        try (PreparedStatement deleteStmt = conn.prepareStatement("DELETE FROM market_items WHERE id = ?")) {
                            deleteStmt.setLong(1, auctionId);
                            int rows = deleteStmt.executeUpdate();
                            // The delete must remove exactly the row just read; otherwise nothing
                            // is committed and the caller gets null.
                            if (rows != 1) {
                                conn.rollback();
                                return null;
                            }
                        }

                        conn.commit();
                        return enchere;
                    }
                }
            } catch (SQLException sqlError) {
                conn.rollback();
                this.modernHDV.logSqlError("restoreAuction");
                sqlError.printStackTrace();
                return null;
            } finally {
                // Puts the connection back into auto-commit mode whichever path returned.
                conn.setAutoCommit(true);
            }
        } catch (SQLException sqlError) {
            this.modernHDV.logSqlError("restoreAuction (conn)");
            sqlError.printStackTrace();
            return null;
        }
    }

    /**
     * For each journal row in one of the listed states, checks whether the auction is still listed
     * and whether payout and delivery rows remain, then rewrites the state from that evidence,
     * with a "recovered on startup" note in last_error. Rows in DONE or FAILED_MANUAL are not
     * selected and stay as they are, while rows moved to SELLER_PAID, BUYER_DELIVERED or
     * PAYOUT_AND_DELIVERY_ENQUEUED are checked again on every start.
     */
    @Override
    public void reconcilePurchaseJournalAtStartup() {
        try (Connection connection = dataSource.getConnection()) {
            // All three flags are reassigned for each journal row before they are read, so no
            // value carries over from the previous row.
            boolean inMarket = false;
            boolean inPendingPayout = false;
            boolean inPendingDelivery = false;

            try (PreparedStatement journalStmt = connection.prepareStatement("SELECT auction_id, state FROM purchase_journal WHERE state IN ('STARTED','BUYER_DEBITED','AUCTION_REMOVED','PAYOUT_ENQUEUED','DELIVERY_ENQUEUED','PAYOUT_AND_DELIVERY_ENQUEUED','SELLER_PAID','BUYER_DELIVERED')")) {
                try (ResultSet journalRs = journalStmt.executeQuery()) {
                    while (journalRs.next()) {
                        // check states of auction
                        long auctionid = journalRs.getLong("auction_id");
                        try(PreparedStatement marketCheckStmt = connection.prepareStatement("SELECT id FROM market_items WHERE id = ?")) {
                            marketCheckStmt.setLong(1, auctionid);
                            try (ResultSet marketRs = marketCheckStmt.executeQuery()) {
                                inMarket = marketRs.next();
                            }
                        }
                        try(PreparedStatement payoutCheckStmt = connection.prepareStatement("SELECT auction_id FROM pending_payouts WHERE auction_id = ?")) {
                            payoutCheckStmt.setLong(1, auctionid);
                            try (ResultSet payoutRs = payoutCheckStmt.executeQuery()) {
                                inPendingPayout = payoutRs.next();
                            }
                        }

                        try(PreparedStatement deliveryCheckStmt = connection.prepareStatement("SELECT auction_id FROM pending_deliveries WHERE auction_id = ?")) {
                            deliveryCheckStmt.setLong(1, auctionid);
                            try (ResultSet deliveryRs = deliveryCheckStmt.executeQuery()) {
                                inPendingDelivery = deliveryRs.next();
                            }
                        }

                        // With the listing gone: payout and delivery both queued gives
                        // PAYOUT_AND_DELIVERY_ENQUEUED, only the delivery left gives SELLER_PAID,
                        // only the payout left gives BUYER_DELIVERED, and neither gives DONE. For
                        // example, a row whose payout row was deleted but whose item is still in
                        // pending_deliveries becomes SELLER_PAID.
                        if (!inMarket && inPendingPayout && inPendingDelivery) {
                            updatePurchaseJournal(connection, purchaseAuctionState.PAYOUT_AND_DELIVERY_ENQUEUED,"recovered on startup: " + auctionid + " set to PAYOUT_AND_DELIVERY_ENQUEUED", auctionid);
                        } else if (!inMarket && !inPendingPayout && inPendingDelivery) {
                            updatePurchaseJournal(connection, purchaseAuctionState.SELLER_PAID, "recovered on startup: " + auctionid + " set to SELLER_PAID", auctionid);
                        } else if (!inMarket && inPendingPayout && !inPendingDelivery) {
                            updatePurchaseJournal(connection, purchaseAuctionState.BUYER_DELIVERED, "recovered on startup: " + auctionid + " set to BUYER_DELIVERED", auctionid);
                        } else if (!inMarket && !inPendingPayout && !inPendingDelivery) {
                            updatePurchaseJournal(connection, purchaseAuctionState.DONE, "recovered on startup: " + auctionid + " set to DONE", auctionid);
                        } else if (inMarket && (inPendingPayout || inPendingDelivery)) {
                            updatePurchaseJournal(connection, purchaseAuctionState.FAILED_MANUAL, "recovered on startup: " + auctionid + " set to FAILED_MANUAL", auctionid);
                        } else if (inMarket && !inPendingPayout && !inPendingDelivery) {
                            updatePurchaseJournal(connection, purchaseAuctionState.FAILED_MANUAL, "recovered on startup: " + auctionid + " set to FAILED_MANUAL", auctionid);
                        }
                    }
                }
            } catch(SQLException sqlError) {
                // A failure while reading or checking stops the scan and is only printed; rows
                // updated before it are not reverted here.
                sqlError.printStackTrace();
            }
        } catch(SQLException sqlError) {
            this.modernHDV.logSqlError("reconcilePurchaseJournalAtStartup (conn)");
            sqlError.printStackTrace();
        }
    }

    /**
     * Borrows a connection for this one update and delegates to the overload below. SQL errors are
     * logged, not thrown, so the caller gets no sign of a failed write.
     */
    @Override
    public void updatePurchaseJournal(purchaseAuctionState state, String lastError, long auction_id) {
        try (Connection connection = dataSource.getConnection()) {
            updatePurchaseJournal(connection, state, lastError, auction_id);
        } catch(SQLException sqlError) {
            this.modernHDV.logSqlError("updatePurchaseJournal");
            sqlError.printStackTrace();
        }
    }

    /**
     * Same update on a connection the caller already holds. The SQLite pool has one connection, so
     * reconcilePurchaseJournalAtStartup cannot ask for a second one while it reads the journal.
     */
    private void updatePurchaseJournal(Connection connection, purchaseAuctionState state, String lastError, long auction_id) {
            // Sets state, last_error and updated_at together, and an auction_id with no journal
            // row matches nothing. Errors are caught here, so one failed update does not stop the
            // startup scan that calls this in a loop.
            try(PreparedStatement updateStmt = connection.prepareStatement("UPDATE purchase_journal SET state = ?, last_error = ?, updated_at = ? WHERE auction_id = ?")) {
                updateStmt.setString(1, state.toString());
                updateStmt.setString(2, lastError);
                updateStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                updateStmt.setLong(4, auction_id);
                updateStmt.executeUpdate();
            } catch(SQLException sqlError) {
                this.modernHDV.logSqlError("updatePurchaseJournal for auction " + auction_id);
                sqlError.printStackTrace();
            }
    }
}
