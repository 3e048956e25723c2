package cn.seldanix.dyload_common.control_manager;

import org.json.JSONObject;

/**
 * Answers the queries of the loaded modules for the booter that started them.
 */
public interface ControlManagerProcessor
{
    /**
     * Returns 0 on success, with the answer put under "retval" in inout (which also carries the
     * query's parameters).
     */
    int postQuery(int query_code, JSONObject inout);
}
