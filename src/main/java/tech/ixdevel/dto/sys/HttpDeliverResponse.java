/*
 * Success response tagged with the system-connector module id and the HTTP-deliver reply command
 * id from the protocol enums.
 */
package tech.ixdevel.dto.sys;

import tech.ixdevel.dto.OkResponse;
import tech.ixdevel.net.pdu.ECommand;
import tech.ixdevel.net.pdu.EModule;

public class HttpDeliverResponse extends OkResponse {

    public static final int MODULE_ID = EModule.SYS_CONNECTOR.value();

    public static final int COMMAND_ID = ECommand.CMD_HTTP_DELIVER_RESP.value();
}
