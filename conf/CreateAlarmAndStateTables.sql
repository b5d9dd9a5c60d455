-- Playback store, upgrade step START (PlaybackConnectionPool): the tables the agent writes and reads, each only if missing.
IF OBJECT_ID(N'dbo.spotlight_playback_data', N'U') IS NULL
CREATE TABLE dbo.spotlight_playback_data (
    pb_id bigint IDENTITY,
    pb_timestamp datetime,
    pb_me_name nvarchar(200),
    pb_domain_name nvarchar(200),
    pb_package_name nvarchar(max),
    pb_table_name nvarchar(max),
    pb_data nvarchar(max),
    pb_data_compressed varbinary(max))
IF OBJECT_ID(N'dbo.spotlight_playback_strings', N'U') IS NULL
CREATE TABLE dbo.spotlight_playback_strings (
    pb_hash_key nvarchar(200),
    pb_string_compressed varbinary(max),
    pb_last_used datetime)
IF OBJECT_ID(N'dbo.spotlight_playback_alarms', N'U') IS NULL
CREATE TABLE dbo.spotlight_playback_alarms (
    pb_alarm_id bigint IDENTITY,
    pb_domain_name nvarchar(200),
    pb_timestamp datetime,
    pb_package_name nvarchar(max),
    pb_me_name nvarchar(200),
    pb_alarm_name nvarchar(max),
    pb_type int,
    pb_key nvarchar(max),
    pb_pretty_key nvarchar(max),
    pb_severity int,
    pb_error_text nvarchar(max),
    pb_error_code nvarchar(max),
    pb_snoozed bit,
    pb_snoozed_by nvarchar(max),
    pb_snoozed_until datetime,
    pb_first_raised datetime,
    pb_last_raised datetime,
    pb_occurences int,
    pb_acknowledged bit,
    pb_acknowledged_by nvarchar(max),
    pb_acknowledged_comment nvarchar(max),
    pb_requires_acknowledgement bit,
    pb_time_acknowledged datetime,
    pb_time_condition_cleared datetime)
IF OBJECT_ID(N'dbo.spotlight_playback_states', N'U') IS NULL
CREATE TABLE dbo.spotlight_playback_states (
    pb_state_id bigint IDENTITY,
    pb_domain_name nvarchar(200),
    pb_timestamp datetime,
    pb_me_name nvarchar(200),
    pb_state int,
    pb_severity int,
    pb_clear_alarms bit)
