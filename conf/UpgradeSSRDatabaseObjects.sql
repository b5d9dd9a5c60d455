-- Statistics repository, second upgrade step, run by the agent SetupSSRUpgrade.sql named (FactWriter):
-- the maintenance procedure, then no agent upgrading.
IF OBJECT_ID(N'dbo.spotlight_daily_ssr_maintenance', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_daily_ssr_maintenance
GO
CREATE PROCEDURE dbo.spotlight_daily_ssr_maintenance AS
EXEC sp_updatestats
GO
IF OBJECT_ID(N'dbo.spotlight_ssr_upgrade_info', N'P') IS NOT NULL DROP PROCEDURE dbo.spotlight_ssr_upgrade_info
GO
CREATE PROCEDURE dbo.spotlight_ssr_upgrade_info AS
SELECT N'' AS AgentID
