/*
 * Holds the content URI of the platform's telephony carriers table of access points.
 */
package oms.dataconnection.helper.v15;

import android.net.Uri;

/**
* @Description: 接入点(APN)表
*/
public class QueryApList
{
    public static final class Carriers
    {
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    }
}
