-- Stand-in for the Oracle database the health check reads (no Oracle server can be had): H2 in
-- Oracle mode with the tables, views and functions the health check's SQL names, holding plain
-- sample rows. Run once by stubs.oracle.OracleServer (README) when it makes the database; the
-- connections need MODE=Oracle;NON_KEYWORDS=VALUE,USER (the given SQL names columns "value" and reads
-- the session's user as dual's column "USER").

create user if not exists TASY password 'tasy';
create user if not exists TASY_VERSAO password 'versao';

-- the database's name; dual gives it as ora_database_name, with the session's user, in one row
create table v$database (name varchar(30) not null);
insert into v$database values ('TASYDB');
create view dual as select name as ora_database_name, current_user as "USER" from v$database;

create alias tasy_database_uuid for 'stubs.oracle.OracleFunctions.tasyDatabaseUuid';
create alias tasy_inserir_uuid for 'stubs.oracle.OracleFunctions.tasyInserirUuid';
create alias sys_context for 'stubs.oracle.OracleFunctions.sysContext';
create schema wheb_seguranca;
set builtin_alias_override true;
create alias wheb_seguranca.decrypt for 'stubs.oracle.OracleFunctions.decrypt';
create schema dbms_utility;
create alias dbms_utility.port_string for 'stubs.oracle.OracleFunctions.portString';

create table v$version (banner varchar(100));
insert into v$version values ('Oracle Database 12c Enterprise Edition Release 12.2.0.1.0 - 64bit Production'),
    ('PL/SQL Release 12.2.0.1.0 - Production'), ('NLSRTL Version 12.2.0.1.0 - Production');

create table v$parameter (name varchar(80), value varchar(255));
insert into v$parameter values ('cursor_sharing', 'EXACT'), ('db_block_size', '8192'),
    ('java_pool_size', '167772160'), ('job_queue_processes', '20'), ('open_cursors', '300'),
    ('optimizer_index_caching', '70'), ('optimizer_index_cost_adj', '1'), ('optimizer_mode', 'ALL_ROWS'),
    ('processes', '500'), ('sessions', '772'), ('recyclebin', 'on'), ('filesystemio_options', 'SETALL'),
    ('use_large_pages', 'TRUE'), ('sec_case_sensitive_logon', 'FALSE'), ('shared_pool_size', '1073741824');

create table nls_database_parameters (parameter varchar(30), value varchar(64));
insert into nls_database_parameters values ('NLS_CHARACTERSET', 'WE8ISO8859P1'),
    ('NLS_NCHAR_CHARACTERSET', 'AL16UTF16'), ('NLS_DATE_LANGUAGE', 'AMERICAN'), ('NLS_LANGUAGE', 'AMERICAN');
create table nls_session_parameters (parameter varchar(30), value varchar(64));
insert into nls_session_parameters values ('NLS_DATE_LANGUAGE', 'BRAZILIAN PORTUGUESE'),
    ('NLS_LANGUAGE', 'BRAZILIAN PORTUGUESE');

-- sessions and the lock views read with them
create table v$session (sid int, serial# int, saddr varchar(16), username varchar(30), schemaname varchar(30),
    status varchar(8), logon_time timestamp, program varchar(48), machine varchar(64), osuser varchar(30));
insert into v$session values
    (11, 101, '00000000A1', 'TASY', 'TASY', 'ACTIVE', sysdate - 1, 'Tasy JAVA', 'appserver', 'tasy'),
    (12, 102, '00000000A2', 'TASY', 'TASY', 'ACTIVE', sysdate - 1/24, 'Tasy JAVA', 'appserver', 'tasy'),
    (13, 103, '00000000A3', 'TASY', 'TASY', 'INACTIVE', sysdate - 2/24, 'Tasy JAVA', 'appserver', 'tasy'),
    (14, 104, '00000000A4', 'TASY', 'TASY', 'SNIPED', sysdate - 3, 'Tasy JAVA', 'appserver', 'tasy'),
    (21, 201, '00000000B1', 'TASY_VERSAO', 'TASY_VERSAO', 'INACTIVE', sysdate - 1, 'Tasy JAVA', 'appserver', 'tasy');
create table v$session_wait (sid int, p1raw varchar(16), wait_time int, event varchar(64));
insert into v$session_wait values (11, '00000000C1', 0, 'library cache pin'), (12, '00000000C1', 0, 'library cache lock');
create table x$kgllk (kgllksnm int, user_name varchar(30), kglnaobj varchar(128));
insert into x$kgllk values (11, 'TASY', 'ATUALIZAR_PRESCRICAO');
create table x$kglpn (kglpnhdl varchar(16), kglpnmod int, kglpnuse varchar(16));
insert into x$kglpn values ('00000000C1', 2, '00000000A1');
create table processo_lock_v (bd varchar(30), sid int, serial# int, programa varchar(48), machine varchar(64),
    modulo varchar(48), nm_objeto varchar(128));
insert into processo_lock_v values ('TASYDB', 12, 102, 'Tasy JAVA', 'appserver', 'PRESCRICAO', 'PRESCR_MEDICA');
create table objeto_lock_v (status varchar(8), bd varchar(30), sid int, serial# int, programa varchar(48),
    os_user_name varchar(30), nm_objeto varchar(128));
insert into objeto_lock_v values ('ACTIVE', 'TASYDB', 12, 102, 'Tasy JAVA', 'tasy', 'ATENDIMENTO_PACIENTE');
create table processo_longo_v (inst_id int, sid int, serial# int, nm_procedure varchar(128), ds_operacao varchar(255));
insert into processo_longo_v values (1, 13, 103, 'GERAR_CONTA_PACIENTE', 'Table Scan: TASY.CONTA_PACIENTE');

-- grants; the user_ views show the ones of the session's user
create table dba_tab_privs (grantee varchar(30), owner varchar(30), table_name varchar(30), privilege varchar(40));
insert into dba_tab_privs values ('TASY', 'SYS', 'DBA_IND_COLUMNS', 'SELECT'), ('TASY', 'SYS', 'DBA_INDEXES', 'SELECT'),
    ('TASY', 'SYS', 'DBA_OBJECTS', 'SELECT'), ('TASY', 'SYS', 'DBA_TAB_COLUMNS', 'SELECT'),
    ('TASY', 'SYS', 'DBMS_ALERT', 'EXECUTE'), ('TASY', 'SYS', 'GV_$SESSION', 'SELECT'),
    ('TASY', 'SYS', 'V_$SESSION', 'SELECT'), ('TASY', 'SYS', 'V_$LOCK', 'SELECT'), ('TASY', 'SYS', 'V_$MYSTAT', 'SELECT'),
    ('TASY_VERSAO', 'SYS', 'GV_$SESSION', 'SELECT'), ('TASY_VERSAO', 'SYS', 'V_$SESSTAT', 'SELECT'),
    ('TASY_VERSAO', 'SYS', 'V_$STATNAME', 'SELECT');
create view user_tab_privs as select * from dba_tab_privs where grantee = current_user;
create table dba_sys_privs (grantee varchar(30), privilege varchar(40));
insert into dba_sys_privs values ('TASY', 'ALTER SESSION'), ('TASY', 'CREATE PROCEDURE'), ('TASY', 'CREATE SEQUENCE'),
    ('TASY', 'CREATE SESSION'), ('TASY', 'CREATE TABLE'), ('TASY', 'CREATE TRIGGER'), ('TASY', 'CREATE VIEW'),
    ('TASY_VERSAO', 'CREATE PROCEDURE'), ('TASY_VERSAO', 'CREATE TABLE'), ('TASY_VERSAO', 'CREATE VIEW'),
    ('TASY_VERSAO', 'UNLIMITED TABLESPACE'), ('TASY_VERSAO', 'CREATE SESSION');
create view user_sys_privs as select grantee as username, privilege from dba_sys_privs where grantee = current_user;
create table dba_role_privs (grantee varchar(30), granted_role varchar(30));
insert into dba_role_privs values ('TASY', 'CONNECT'), ('TASY', 'RESOURCE'), ('TASY_VERSAO', 'CONNECT');
create view user_role_privs as select grantee as username, granted_role from dba_role_privs where grantee = current_user;

-- objects
create table all_objects (owner varchar(30), object_name varchar(128), object_type varchar(23), object_id bigint);
insert into all_objects values ('TASY_VERSAO', 'TASY_SEG', 'TABLE', 74001), ('TASY_VERSAO', 'TASY_UUID', 'TABLE', 74002),
    ('TASY_VERSAO', 'GENERATE_UUID', 'FUNCTION', 74003), ('TASY_VERSAO', 'TASY_DATABASE_UUID', 'FUNCTION', 74004),
    ('TASY', 'TASY_UUID', 'TABLE', 81001),
    ('TASY', 'GENERATE_UUID', 'FUNCTION', 81002), ('TASY', 'TASY_DATABASE_UUID', 'FUNCTION', 81003),
    ('TASY', 'APLICACAO_TASY', 'TABLE', 81004);
create view user_objects as select object_name, object_type, object_id from all_objects where owner = current_user;

-- the application's tables (one copy: H2 gives no user a schema of its own, so TASY and TASY_VERSAO read the same)
create table aplicacao_tasy (cd_aplicacao_tasy varchar(30), cd_versao_atual varchar(20));
insert into aplicacao_tasy values ('Tasy', '3.06.1790');
create table empresa (cd_empresa int primary key, nm_razao_social varchar(80), cd_cgc varchar(14));
insert into empresa values (1, 'Hospital Exemplo', '12345678000190');
create table estabelecimento (cd_estabelecimento int primary key, cd_empresa int, nm_fantasia varchar(80));
insert into estabelecimento values (1, 1, 'Hospital Exemplo - Matriz'), (2, 1, 'Hospital Exemplo - Filial');
create table TASY_UUID (cd_tasy_database varchar(64), cd_client_uuid varchar(64), cd_cgc varchar(14),
    ie_database varchar(1), ie_philips_api varchar(1));
insert into TASY_UUID values (tasy_database_uuid(), '6F1C2A52-0B7E-4E55-9A4E-2D3C1B0F7A10', '12345678000190', 'P', 'S');
-- the login table of the version user: its sample passwords are kept as they are
create table tasy_seg (nm_user varchar(30), ds_senha varchar(64));
insert into tasy_seg values ('TASY', 'tasy');

grant select on schema public to TASY;
grant select on schema public to TASY_VERSAO;
grant insert, update on TASY_UUID to TASY;
