package operationqueue;

import java.util.Map;

/**
 * An incoming operation waiting in the input queue: its SQL, server operation id, mapping values,
 * and the cursor it advances (device operations keep their own).
 */
public final class OperationQueueItem {
    public final int id;
    public final String operId;
    public final String sql;
    public final Map<String, String> values;
    public final boolean device;
    public final int lineId;
    public final int recordId;

    public OperationQueueItem(int id, String operId, String sql, Map<String, String> values, boolean device, int lineId, int recordId) {
        this.id = id;
        this.operId = operId;
        this.sql = sql;
        this.values = values;
        this.device = device;
        this.lineId = lineId;
        this.recordId = recordId;
    }

    public int getId() {
        return id;
    }

    public String getOperId() {
        return operId;
    }

    public String getSql() {
        return sql;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public boolean isDevice() {
        return device;
    }

    public int getLineId() {
        return lineId;
    }

    public int getRecordId() {
        return recordId;
    }
}
