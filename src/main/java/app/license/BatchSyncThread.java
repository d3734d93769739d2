/*
 * Applies queued incoming replication operations on a background thread and records progress in
 * the shared RplService state. Each queued item is checked against a cache of already-applied
 * operation ids. A new item is parsed and applied, then the cursor fields are updated, the item is
 * deleted from the queue and its id is cached. The first operation that cannot be applied ends the
 * loop and sets the service's stopped flag.
 */
package app.license;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import errors.ExceptionWrapper;
import data.ReplicaFileType;
import operationqueue.OperationQueueItem;
import app.license.handler.ReplicaOperationHandler;
import app.license.operation.ReplicaOperation;

public final class BatchSyncThread extends Thread {
	
	public final RplService syncState;
	public final Context context;
	public final AppDescriptor config;

    public BatchSyncThread(RplService syncState) {
        super("BatchThread");
        this.syncState = syncState;
        this.context = syncState.getContext();
        this.config = syncState.getSession();
    }

    /**
     * When the set then exceeds getMaxCacheOpers, exactly one element is removed: the first one
     * its iterator yields. A null set disables caching, and errors are only printed.
     */
    public final void addToCache(String operID) {
		try {
			Set<String> operIDs = config.getOperIds();

			if (null == operIDs) {
				return;
			}

			operIDs.add(operID);

			if (config.getLogLevel() > 0) {
				ReplicaLog.logDebug("*** RPL IN: Add to cache OperID: " + operID + ".");
			}

			if (operIDs.size() > config.getMaxCacheOpers()) {
				Iterator<String> it = operIDs.iterator();
				String first = it.next();
				operIDs.remove(first);
				if (config.getLogLevel() > 0) {
					ReplicaLog.logDebug("*** RPL IN: Drop from cache OperID: " + first + ".");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean isInCache(String operID) {
		try {
			Set<String> operIDs = config.getOperIds();

			return null != operIDs && operIDs.contains(operID);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Retries the delete up to 10 times with 100 ms pauses; if every attempt fails it returns
	 * without an error. Interruption during a pause propagates.
	 */
	public final void executeWithRetry(final ReplicaOperationHandler operHandler, final String gid) throws InterruptedException {
		int attempts = 0;
		while (attempts < 10) {
			try {
				operHandler.deleteOperation(gid);
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				attempts++;
				Thread.sleep(100L);
			}
		}
	}

    public final void processOperations() {
        try {
			final String appName = config.getAppName();
			final String license = config.getLicense();
			final ReplicaOperationHandler operHandler = ReplicaOperationHandler.getInstance(context, config.getDatabaseName());
			final List<OperationQueueItem> opQueue = operHandler.getOperations(appName);

            // A cached item is not reapplied: the cursor still advances and the item is deleted,
            // so the duplicate is consumed without running its SQL.
            for (OperationQueueItem srcOper : opQueue) {
                if (isInCache(srcOper.getOperId())) {

                    saveCursor(srcOper);

					executeWithRetry(operHandler, String.valueOf(srcOper.getId()));

                    ReplicaLog.logDebug("*** RPL IN: OperID: " + srcOper.getOperId() + " already exists.");
                    if (config.isSendWarning())
                        syncState.sendError("OperID: " + srcOper.getOperId() + " already exist. Skip operation in client.", srcOper.getOperId());
                    continue;
                }

                if (applyOperation(srcOper)) {
                    saveCursor(srcOper);

                    executeWithRetry(operHandler, String.valueOf(srcOper.getId()));

					// Counters are saved and the widget refreshed only when sentCount is a
					// multiple of 10, including 0.
					if (syncState.sentCount % 10 == 0) {
                        syncState.saveCounters(context, appName);
                        ReplicaLog.updateWidget(context, "Enviando operaciones.");
                    }

                    addToCache(srcOper.getOperId());

                    continue;
                }

            	// Processing stops at the first failed operation: its queue item and cursor stay
            	// as they are, and later items are left for another run.
            	ReplicaLog.logError("*** RPL IN: Error processing operation.");
                syncState.stopped = true;

                return;
            }
		} catch (Exception ex) {
		    if (syncState == null) {
		        ex.printStackTrace();
		        return;
            }

			// This also catches wrapped exceptions rethrown by applyOperation and interruptions
			// from executeWithRetry.
			syncState.historyStatus = -1;
            syncState.sendException(ex);
		}
    }

    /**
     * Parses the SQL and asks the service to apply it; true means the queue item may be consumed.
     * When the service refuses and history is pending, history is requested for the parsed table
     * and row, passing lineID + 1 for device operations and 0 otherwise.
     */
    public final boolean applyOperation(final OperationQueueItem srcOper) {
        final String strSql = srcOper.getSql();
        final String operID = srcOper.getOperId();
		final Map<String, String> collValues = srcOper.getValues();
        final boolean isDevice = srcOper.isDevice();
        final int lineID = srcOper.getLineId();

        try {
			final ReplicaOperation sqlParser = new ReplicaOperation("ROWID");
            final int opType = sqlParser.parse(strSql);

            if (-1 == opType) {
                ReplicaLog.logError(" *** RPL IN: Syntax error in operation. ***");
                return false;
            }

            if (!syncState.applyOperation(sqlParser, operID, collValues, lineID)) {
                if (syncState.pendingHistory) {
                    ReplicaLog.logError(" *** RPL IN: Need history. ***");

					syncState.suspended = true;
					syncState.historyStatus = -1;
					final int result = syncState.requestHistoric(sqlParser.getTableName(), sqlParser.getRowId(), operID, isDevice ? lineID + 1 : 0);

                    // 233 clears the session key but still takes the error branch below, since
                    // only 0 and 219 continue.
                    if (result == 233) {
                        syncState.clearSessionKey();
                    }

                    if (result != 0 && result != 219) {
                    	syncState.suspended = false;
                        ReplicaLog.logError(" *** RPL IN: Error requesting history. ***");
                        return false;
                    }

                    syncState.suspended = false;
                    syncState.lastError = "";
                    syncState.lastErrorDetail = "";

                    // With 219 the server has no history: the operation is reported and returned
                    // as applied, so it gets deleted. With 0, history arrived: historyStatus
                    // becomes -2 and false stops the batch.
                    if (result == 219) {
                        syncState.historyStatus = 0;
                        ReplicaLog.logError(" *** RPL IN: No history can be resolved in server. Continuing to next ***");
                        syncState.sendError("No history in server. Continue to next", strSql);
                        return true;
                    } else {
                    	syncState.historyStatus = -2;
						if (config.getLogLevel() > 0) {
							ReplicaLog.logDebug(" *** RPL IN: History OK. Download new Block.");
						}
                    }

                    return false;
                } else {
                    ReplicaLog.logError(" *** RPL IN: Error processing received operation. ***");

					return false;
                }
            }

			// Files the operation references are queued for incoming transfer only when replicated
			// is set.
			if (syncState.replicated) {
				syncState.queueFiles(context, sqlParser, ReplicaFileType.In);
			}

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();

	        // The summary is stored and suspension lifted before rethrowing, so the catch in
	        // processOperations handles it.
	        syncState.lastError = Utils.getExceptionSummary(ex);
            syncState.suspended = false;

            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Device operations advance the lastDmid/lastDoid cursor and others the lastRid/lastLoid
     * cursor, each taking the record id and the operation id.
     */
    public final void saveCursor(final OperationQueueItem srcOper) {
        if (srcOper.isDevice()) {
        	syncState.lastDmid = srcOper.getRecordId();
        	syncState.lastDoid = srcOper.getOperId();
        } else {
        	syncState.lastRid = srcOper.getRecordId();
        	syncState.lastLoid = srcOper.getOperId();
        }
    }

    @Override
    public void run() {
        processOperations();
        syncState.batchRunning = false;
    }
}
