create table substitutions(pageset text, substitutions text);
create table pagesets(pageset text, pagepart text, position integer);
create table scripts(pagepart text, position integer, script text);
create table sitemap(entryid integer, name text, type integer, path text, parentid integer, length integer, date integer);
