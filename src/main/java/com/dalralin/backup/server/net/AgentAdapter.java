package com.dalralin.backup.server.net;

/**
 * Base class of the agent adapters that workers make (BackupFileWorker.createAgentAdapter).
 */
public abstract class AgentAdapter {
}
