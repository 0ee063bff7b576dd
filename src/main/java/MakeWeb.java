/*
 * Generates files from a SQLite database, where each pageset's substitutions query yields one row
 * per output file. For each row, the pageset's scripts get `$n` substitutions. Each script's
 * result rows become lines of the file named in column 0; when that filename is null, the script
 * runs as a statement instead. With `-map`, main first walks a folder tree into a sitemap table in
 * one transaction. The static `conn` is shared by `table` and `make` and must be opened before
 * either is called.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MakeWeb {
	static final boolean printFlag = true;
	/**
	 * Opened by main and used by every `table` call and by the statement execution in `make`.
	 */
	static Connection conn;
/*************************************************************************
* Execute the given query, and return the results as some easily 
* convertable format.
*************************************************************************/
	static ArrayList<ArrayList<String>> table(String query, String... columns) 
						throws SQLException {
		if (query == null)
			throw new SQLException("null query in table");
			
		// `ncolumns` starts as the number of requested names and is replaced by the result's
		// column count when none are given.
		int i, j, ncolumns = columns.length;
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		Statement stat = conn.createStatement();
		try {
			stat.execute(query);
		} catch (SQLException e) {
			System.out.println("Bad SQL statement in table function:");
			System.out.println(query);
			stat.close();
			throw e;
		}
		
		// A non-negative update count means the statement produced no result set, as with an
		// insert or delete, so an empty list is returned.
		int count = stat.getUpdateCount();
		if (count >= 0) {
			stat.close();
			return result;
		}
		
		ResultSet rs = stat.getResultSet();
		ResultSetMetaData md = rs.getMetaData();
		int tablecolumns = md.getColumnCount();
		ArrayList<Integer> columnIndex = new ArrayList<Integer>();
		if (columns.length > 0) {
			ArrayList<String> columnName = new ArrayList<String>();
			// The dummy entry at 0 lets index `j` match JDBC's 1-based column numbering.
			columnName.add("");
			for (i=1; i<=tablecolumns; i++)
				columnName.add(md.getColumnName(i));

			for (i=0; i<columns.length; i++) {
				for (j=1; j<=tablecolumns; j++)
					if (columns[i].equals(columnName.get(j))) {
						columnIndex.add(j);
						break;
					}
				// `j` passes `tablecolumns` only when the inner loop found no column with that
				// exact name, and that slot then stays null.
				if (j>tablecolumns)
					columnIndex.add(null);
			}
		} else {
			// Without names, every column is read, with row position `i` taken from JDBC column
			// `i+1`.
			ncolumns = tablecolumns;
			for (i=0; i<=tablecolumns; i++)
				columnIndex.add(i+1);
		}
			
		while (rs.next()) {
			ArrayList<String> data = new ArrayList<String>();
			for (i=0; i<ncolumns; i++)
				data.add(rs.getString(columnIndex.get(i)));
			result.add(data);
		}
		stat.close();
		return result;
	}
	static void make(String... pagesets) throws SQLException, IOException {
		long totalTime = 0, startTime, stopTime, milliseconds;
		int i;
		
		// Each row holds a pageset name and the text of a query listing that pageset's outputs.
		ArrayList<ArrayList<String>> subs = table("select * from substitutions"+
					" order by pageset", "pageset", "substitutions");
		Statement stat;
		// Sorting lets `binarySearch` pick the requested pagesets, and an empty array selects
		// every pageset.
		Arrays.sort(pagesets);
		FileWriter out;
		for (ArrayList<String> subsLine : subs) {
			String pageset = subsLine.get(0);
			if (pagesets.length != 0 && 
					Arrays.binarySearch(pagesets, pageset) <0)
				continue;
			System.out.print("pageset: "+ pageset+" - ");
			startTime = System.nanoTime();
			// Each row of this query is one output, where column 0 is the filename and also `$0`,
			// and later columns fill `$1`, `$2` and so on.
			ArrayList<ArrayList<String>> subsList = table(subsLine.get(1));
			for (ArrayList<String> subsListLine : subsList) {
				String filename = subsListLine.get(0);
				out = null;
				if (filename != null)
					out = new FileWriter(filename);
				// Scripts come in page part position order, then script position within a part.
				ArrayList<ArrayList<String>> scripts = table("select script"+
						" from pagesets join scripts where pageset is '"+ 
						pageset +
						"' and pagesets.pagepart is scripts.pagepart"+
						" order by pagesets.position, scripts.position");
				for (ArrayList<String> scriptsLine : scripts) {
					if (filename != null) {
						// Each non-null value in a row is joined with no separator into one line,
						// so the row `("<td>", null, "x")` writes `"<td>x\n"`.
						ArrayList<ArrayList<String>> page =
							table(substitute(scriptsLine.get(0), subsListLine));
						for (ArrayList<String> pageLine : page) {
							StringBuilder sb = new StringBuilder();
							for (i=0; i<pageLine.size(); i++) {
								String item = pageLine.get(i);
								if (item != null)
									sb.append(item);
							}
							sb.append('\n');
							out.write(sb.toString());
						}
					} else {
						String s = substitute(scriptsLine.get(0), subsListLine);
						stat = conn.createStatement();
						try {
							stat.execute(s);
						} catch (SQLException e) {
							System.out.println("In pageset: "+pageset+" filename: "+
									filename+" command: "+s);
							stat.close();
							throw e;
						}
						stat.close();
					}
				}
				if (out != null)
					out.close();
			}
			stopTime = System.nanoTime();
			// Integer division truncates, so 2,999,999 ns counts as 2 msec.
			milliseconds = (stopTime - startTime) / 1000000;
			totalTime += milliseconds;
			System.out.println(milliseconds+" msec");
		}
		// This is the sum of the truncated per-pageset milliseconds.
		System.out.println("Total Time = "+totalTime);
	}
	// Replaces $n with the n-th substitution value; $$ becomes a single $.
	static String substitute(String s, ArrayList<String> subs) {
		int i, val;
		char c;
		StringBuilder sb = new StringBuilder();
		// With subs `["a.html","Fred"]`, `"$1-$$-$9"` becomes `"Fred-$-$9"`: digit 1 is in range,
		// `$$` gives `$`, 9 is past the list so `$9` is kept, and a `$` in the last position is
		// copied as is.
		for (i=0; i<s.length(); i++) {
			if ((c=s.charAt(i)) == '$' && i!=s.length()-1) {
				c = s.charAt(++i);
				val = Character.digit(c, 10);
				if (val >= 0 && val < subs.size())
					sb.append(subs.get(val));
				else if (c == '$')
					sb.append(c);
				else
					sb.append('$').append(c);
			} else
				sb.append(c);
		}
		return sb.toString();
	}
	static class SiteMap {
		static String canonicalName(File f) {
			try {
				return f.getCanonicalPath();
			} catch (Exception e) {
				e.printStackTrace();
				// Callers get this placeholder in place of the path when canonicalisation fails.
				return "UNKNOWN";
			}
		}
		static String relativePath(String prefix, String absolute) {
			// Only a prefix at position 0 that is shorter than the path is stripped, along with
			// one following separator, so prefix `/site` and path `/site/a/b` give `a/b`.
			if (absolute.indexOf(prefix) == 0 && 
					prefix.length() != absolute.length()) {
				String suffix = absolute.substring(prefix.length());
				if (suffix.charAt(0) == File.separatorChar)
					suffix = suffix.substring(1);
				return suffix;
			} else
				return absolute;
		}
		String topBase; // absolute top
		/**
		 * Shared across the whole walk, so entries are numbered 1, 2, 3… in visit order, and 0
		 * stands for the top folder.
		 */
		int id = 0;
		Connection conn;
		String table;
		/**
		 * This is the insert used by `DBInsert`, and it is open only while the constructor runs.
		 */
		PreparedStatement ustat;
		SiteMap(Connection conn, String table, File top) {
			this.conn = conn;
			this.table = table;
			String updateQuery = "insert into "+table+"(entryid, name, type,"+
			" path, parentid, length, date)"+
			"values(?1,?2,?3,?4,?5,?6,?7)";
			Statement stat;
			try {
				(stat = conn.createStatement()).executeUpdate("begin");
				stat.executeUpdate("delete from "+table);
				ustat = conn.prepareStatement(updateQuery);
				topBase = canonicalName(top); // absolute top
				// The top folder itself gets no row and serves as parent 0 for its direct
				// children.
				siteMap(new File(topBase), id, new DBInsert());
				ustat.close();
				stat.executeUpdate("end");
				stat.close();
			} catch (SQLException e) {
				e.printStackTrace();
				// Undo the begin, so later statements on this connection are not kept in it.
				try {
					conn.createStatement().executeUpdate("rollback");
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
			}
		}
		void siteMap(File parentDir, int parent, FileCallBack callBack) {
			int i=0;
			String child, fullName;
			File childFile, childFiles[];
			long length, date;
			childFiles = parentDir.listFiles();
			// A folder that is missing or cannot be read adds no entries.
			if (childFiles == null) {
				System.out.println("Cannot read folder: "+parentDir);
				return;
			}
			// Case-insensitive name order, together with depth-first recursion, numbers a folder's
			// contents right after the folder itself.
			Arrays.sort(childFiles, new Comparator<File>(){
				public int compare(File f1, File f2) {
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			while (i<childFiles.length) {
				childFile = new File(parentDir, childFiles[i].getName());
				child = childFiles[i].getName();
				fullName = relativePath(topBase, childFiles[i].getAbsolutePath());
				length = childFile.length();
				date = childFile.lastModified();
				id++;
				// The type code is 0 for a file, 1 for a folder, and -1 for anything else.
				if (childFile.isFile())
					callBack.file(id,child,0,fullName,parent,length,date);
				else if (childFile.isDirectory()) {
					callBack.file(id,child,1,fullName,parent,length,date);
					siteMap(childFile, id, callBack);
				} else
					callBack.file(id,child,-1,fullName,parent,length,date);
				i++;
			}
		}
		class DBInsert implements FileCallBack {
			public void file(int entryid, String name, int type, String path,
				int parentid, long length, long date) {
				try {
					ustat.setInt(1, entryid);
					ustat.setString(2, name);
					ustat.setInt(3,type);
					// Backslashes become `/`, so stored paths look the same on every platform.
					ustat.setString(4, path.replace('\\','/'));
					ustat.setInt(5, parentid);
					ustat.setLong(6, length);
					ustat.setLong(7, date);
					ustat.executeUpdate();
				} catch (SQLException e) {
					// A failed insert is printed and the walk goes on with the next entry.
					e.printStackTrace();
				}
			}
		}
		public static void main(String... args) {
			try {
				// The arguments are the database file, the table name and the top folder.
				Class.forName("org.sqlite.JDBC");
				Connection conn = DriverManager.getConnection("jdbc:sqlite:" + 
					args[0]);
				File top = new File(args[2]);
				new SiteMap(conn, args[1], top);
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Receives one visited entry with its id, parent id, type code, path relative to the top, size
	 * and modification time.
	 */
	interface FileCallBack {
		public void file(int entryid, String name, int type, String path,
			int parentid, long length, long date);
	}
    public static void main(String... args) throws SQLException, IOException {
        String root = ".";
		int index = 0;
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		// The database file name is fixed and resolved against the working folder.
		conn = DriverManager.getConnection("jdbc:sqlite:squaredance.db");
		// `-map` may be followed by a root folder, and the default root is the current folder.
		if (args.length >= 1 && args[0].equals("-map")) {
			index = 1;
			if (args.length >= 2) {
				root = args[1];
				index = 2;
			}
			File top = new File(root);
			new SiteMap(conn, "sitemap", top);
		}
		ArrayList<String> pagesets = new ArrayList<String>();
        // The remaining arguments name pagesets, and with none, every pageset is built.
        for (int i=index; i<args.length; i++)
			pagesets.add(args[i]);
        make(pagesets.toArray(new String[0]));
		System.out.println("Done.");
    }
}
