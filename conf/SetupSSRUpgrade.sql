-- Statistics repository, upgrade from version 52 (FactWriter): the tables the agent writes and reads, each only
-- if missing, the agent that finishes the upgrade, then version 53. Runs in single-user mode, which leaves the
-- session in master.
USE [{{DATABASE_NAME}}]
GO
IF OBJECT_ID(N'dbo.spotlight_domains', N'U') IS NULL
CREATE TABLE dbo.spotlight_domains (
    domain_id int IDENTITY,
    domain_description nvarchar(1024))
IF OBJECT_ID(N'dbo.spotlight_technologies', N'U') IS NULL
CREATE TABLE dbo.spotlight_technologies (
    technology_id int IDENTITY,
    technology_name nvarchar(1024))
IF OBJECT_ID(N'dbo.spotlight_datasources', N'U') IS NULL
CREATE TABLE dbo.spotlight_datasources (
    datasource_id int IDENTITY,
    datasource_name nvarchar(1024),
    technology_id int)
IF OBJECT_ID(N'dbo.spotlight_monitored_objects', N'U') IS NULL
CREATE TABLE dbo.spotlight_monitored_objects (
    monitored_object_id int IDENTITY,
    monitored_object_name nvarchar(1024),
    monitored_object_display_name nvarchar(1024),
    parent_monitored_object_id int,
    domain_id int,
    technology_id int)
IF OBJECT_ID(N'dbo.spotlight_stat_classes', N'U') IS NULL
CREATE TABLE dbo.spotlight_stat_classes (
    statistic_class_id int IDENTITY,
    statistic_class_name nvarchar(1024),
    datasource_id int)
IF OBJECT_ID(N'dbo.spotlight_stat_names', N'U') IS NULL
CREATE TABLE dbo.spotlight_stat_names (
    statistic_name_id int IDENTITY,
    statistic_name nvarchar(1024),
    datatype_guide nvarchar(1024),
    derived bit,
    using_wide_string bit,
    datasource_id int,
    statistic_class_id int)
IF OBJECT_ID(N'dbo.spotlight_stat_keys', N'U') IS NULL
CREATE TABLE dbo.spotlight_stat_keys (
    statistic_key_id int IDENTITY,
    statistic_key_value sql_variant,
    datasource_id int,
    statistic_class_id int,
    statistic_name_id int)
IF OBJECT_ID(N'dbo.spotlight_timestamps', N'U') IS NULL
CREATE TABLE dbo.spotlight_timestamps (
    timestamp_id int IDENTITY,
    timecollected datetime,
    domain_id int,
    monitored_object_id int,
    statistic_class_id int)
IF OBJECT_ID(N'dbo.spotlight_perfdata', N'U') IS NULL
CREATE TABLE dbo.spotlight_perfdata (
    monitored_object_id int,
    statistic_class_id int,
    statistic_name_id int,
    statistic_key_id int,
    timecollected datetime,
    raw_value sql_variant,
    wide_string nvarchar(max))
GO
IF OBJECT_ID(N'dbo.spotlight_ssr_upgrade_info', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_ssr_upgrade_info
GO
CREATE PROCEDURE dbo.spotlight_ssr_upgrade_info AS
SELECT N'{{AGENT_ID}}' AS AgentID
GO
IF OBJECT_ID(N'dbo.spotlight_ssr_version', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_ssr_version
GO
CREATE PROCEDURE dbo.spotlight_ssr_version AS
RETURN 53
