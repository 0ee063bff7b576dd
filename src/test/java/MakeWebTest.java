/*
 * Tests MakeWeb against a fresh SQLite file in a temporary folder. Before each test the shared
 * static connection is pointed at that file and the tables from schema.sql are created, so every
 * MakeWeb call in a test sees only that test's rows. The insert helper fills the pagesets,
 * substitutions and scripts tables that make reads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeWebTest {
	@TempDir
	Path dir;
	Path db;

	@BeforeEach
	void loadSchema() throws Exception {
		db = dir.resolve("squaredance.db");
		// MakeWeb.conn is static, so each test must replace it before any other MakeWeb call.
		MakeWeb.conn = DriverManager.getConnection("jdbc:sqlite:" + db);
		// schema.sql is read from the working directory and split naively on semicolons; the empty
		// piece after the last semicolon is skipped.
		for (String statement : Files.readString(Path.of("schema.sql")).split(";"))
			if (!statement.isBlank())
				MakeWeb.conn.createStatement().execute(statement);
	}

	void insert(String table, Object... values) throws SQLException {
		// Builds one placeholder per value, so three values give "?,?,?"; at least one value is
		// needed because repeat throws on a negative count.
		String marks = "?" + ",?".repeat(values.length - 1);
		PreparedStatement stat = MakeWeb.conn.prepareStatement(
				"insert into " + table + " values(" + marks + ")");
		// JDBC parameters are numbered from 1.
		for (int i = 0; i < values.length; i++)
			stat.setObject(i + 1, values[i]);
		stat.executeUpdate();
		stat.close();
	}

	@Test
	void makeWritesEachPageOfTheNamedPagesets() throws Exception {
		MakeWeb.table("create table files(file text, title text, note text)");
		insert("files", dir.resolve("a.html").toString(), "Alpha", "first");
		insert("files", dir.resolve("b.html").toString(), "Beta", null);
		insert("substitutions", "page", "select file, title, note from files");
		// Ordered by the number column rather than by row order, so head is written before foot.
		insert("pagesets", "page", "foot", 2);
		insert("pagesets", "page", "head", 1);
		// $0 is the first column of the substitution row, here the file path.
		insert("scripts", "head", 2, "select '<p>', note, '</p>' from files where file = '$0'");
		insert("scripts", "head", 1, "select '<h1>$1</h1>'");
		// $$ writes a single dollar sign.
		insert("scripts", "foot", 1, "select 'end $$'");
		// This pageset is not named in the make call, and the assertion on the .other file checks
		// that it is skipped.
		insert("substitutions", "other", "select file || '.other' from files");
		insert("pagesets", "other", "foot", 1);

		MakeWeb.make("page");

		assertEquals("<h1>Alpha</h1>\n<p>first</p>\nend $\n",
				Files.readString(dir.resolve("a.html")));
		// A null note is written as empty text.
		assertEquals("<h1>Beta</h1>\n<p></p>\nend $\n",
				Files.readString(dir.resolve("b.html")));
		assertFalse(Files.exists(dir.resolve("a.html.other")));
	}

	@Test
	void makeRunsTheScriptsOfANullFileAsStatements() throws Exception {
		// A null first column makes the scripts run as SQL instead of being written to a file.
		insert("substitutions", "stmt", "select null, 'made'");
		insert("pagesets", "stmt", "create", 1);
		insert("scripts", "create", 1, "create table $1(x)");

		MakeWeb.make();

		assertEquals(List.of(List.of("made")),
				MakeWeb.table("select name from sqlite_master where name = 'made'"));
	}

	@Test
	void siteMapFillsTheTableWithTheFolderTree() throws Exception {
		Path top = dir.resolve("site");
		Files.createDirectories(top.resolve("Sub"));
		Files.writeString(top.resolve("b.txt"), "bb");
		Files.writeString(top.resolve("A.txt"), "a");
		Files.writeString(top.resolve("Sub/c.txt"), "ccc");

		MakeWeb.SiteMap.main(db.toString(), "sitemap", top.toString());

		assertEquals(List.of(
				List.of("1", "A.txt", "0", "A.txt", "0"),
				List.of("2", "b.txt", "0", "b.txt", "0"),
				List.of("3", "Sub", "1", "Sub", "0"),
				List.of("4", "c.txt", "0", "Sub/c.txt", "3")),
				MakeWeb.table("select entryid, name, type, path, parentid from sitemap order by entryid"));
		// length holds the file size in bytes, for example 2 for "bb".
		assertEquals(List.of(List.of("1"), List.of("2"), List.of("3")),
				MakeWeb.table("select length from sitemap where type = 0 order by entryid"));

		// A missing folder leaves the table empty.
		MakeWeb.SiteMap.main(db.toString(), "sitemap", dir.resolve("missing").toString());
		assertEquals(List.of(), MakeWeb.table("select * from sitemap"));
	}

	@Test
	void substituteRules() {
		ArrayList<String> subs = new ArrayList<>(List.of("a.html", "x"));
		// $9 has no matching value and is kept as written.
		assertEquals("a.html x-$-$9", MakeWeb.substitute("$0 $1-$$-$9", subs));
		assertEquals("cost $", MakeWeb.substitute("cost $", subs));
	}

	@Test
	void tableRules() throws Exception {
		MakeWeb.table("create table t(a text, b text)");
		assertEquals(List.of(), MakeWeb.table("insert into t values('1', '2')"));
		// The extra names choose the columns and their order.
		assertEquals(List.of(List.of("2", "1")), MakeWeb.table("select * from t", "b", "a"));
		assertEquals(List.of(List.of("1", "2")), MakeWeb.table("select * from t"));
		assertThrows(SQLException.class, () -> MakeWeb.table("select * from missing"));
		assertThrows(SQLException.class, () -> MakeWeb.table(null));
	}

	@Test
	void relativePathRules() {
		String s = File.separator;
		assertEquals("a" + s + "b", MakeWeb.SiteMap.relativePath(s + "site", s + "site" + s + "a" + s + "b"));
		// When the path equals the base, or lies outside it, it is returned unchanged.
		assertEquals(s + "site", MakeWeb.SiteMap.relativePath(s + "site", s + "site"));
		assertEquals(s + "other" + s + "a", MakeWeb.SiteMap.relativePath(s + "site", s + "other" + s + "a"));
	}
}
