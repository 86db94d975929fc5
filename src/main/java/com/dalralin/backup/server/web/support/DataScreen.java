package com.dalralin.backup.server.web.support;

/**
 *  A screen whose page data (see PageData) PageDataParams and PageDataLoader fill from the request.
 */
public interface DataScreen {
}
