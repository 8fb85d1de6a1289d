-- A script of the tests: comment lines are skipped
/* and these */
create table &SCHEMA.script_test (id int primary key,
  owner varchar(40));
insert into &SCHEMA.script_test values (1, '&USER');
BEGIN;
insert into &SCHEMA.script_test values (2, 'block');
insert into &SCHEMA.script_test values (3, 'block');
END;
EXAM SQL ERRORS IGNORE;
insert into &SCHEMA.no_such_table values (1);
EXAM SQL ERRORS ON;
