-- Playback store: records which agent upgrades it to version 7 and the step reached (PlaybackConnectionPool).
-- Runs in single-user mode, which leaves the session in master.
USE [{{DATABASE_NAME}}]
GO
IF OBJECT_ID(N'dbo.spotlight_playback_upgrade_info', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_playback_upgrade_info
GO
CREATE PROCEDURE dbo.spotlight_playback_upgrade_info AS
SELECT N'{{AGENT_ID}}' AS AgentID, N'{{UPGRADE_STATE}}' AS UpgradeState
