-- Playback store, last upgrade step (PlaybackConnectionPool): the maintenance procedure, then version 7.
-- Runs in single-user mode, which leaves the session in master.
USE [{{DATABASE_NAME}}]
GO
IF OBJECT_ID(N'dbo.spotlight_daily_pb_maintenance', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_daily_pb_maintenance
GO
CREATE PROCEDURE dbo.spotlight_daily_pb_maintenance AS
EXEC sp_updatestats
GO
IF OBJECT_ID(N'dbo.spotlight_playback_version', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_playback_version
GO
CREATE PROCEDURE dbo.spotlight_playback_version AS
RETURN 7
