package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProtocolParser {

    private static char valueSeparator = '\u0002';
    private static char itemSeparator = '\u0004';
    
    private Vector parseFields(String s, int i) {
        Vector vector = new Vector(5);
        int j;
        for(j = s.length(); i < j;) {
            ConfigNode configNode = new ConfigNode();
            try {
                String tag = s.substring(i, i + 2);
                configNode.tag = new StringBuffer(tag);
                i += 2;
                if(i == s.length()) {
                    i = parseParamValue(configNode, s, i, false);
                } else {
                    char c;
                    if((c = s.charAt(i)) == ' ') {
                        i++;
                        configNode.setValue("");
                    } else if(c == '=') {
                        i++;
                        i = parseParamValue(configNode, s, i, false);
                        i++;
                    } else {
                        Exception exception1 = new Exception("*** Parse error at " + i + " in " + s);
                        exception1.printStackTrace();
                    }
                }
            } catch(Exception exception) {
                return vector;
            }
            vector.addElement(configNode);
        }
        return vector;
    }
    
    private int parseParamValue(ConfigNode configNode, String s, int i, boolean inList) {
        try {
            int j = 0;
            int l = s.length();
            if(i >= l) {
                configNode.setValue("");
                return i;
            }
            char c = s.charAt(i);
            switch(c) {
                case 34: // '"'
                    // a doubled quote continues the quoted value
                    int more = 1;
                    for(i++, configNode.setValue(""); more != 0;) {
                        j = s.indexOf('"', i);
                        if(j < l - 1 && s.charAt(j + 1) == '"') j++;
                        else more = 0;
                        String part = s.substring(i, j);
                        configNode.text.append(part);
                        i = j + 1;
                    }
                    return i;

                case 40: // '('
                    for(i++; i < s.length() && s.charAt(i) != ')';)
                    {
                        ConfigNode child = new ConfigNode();
                        i = parseParamValue(child, s, i, true);
                        if(i < l) {
                            if(!configNode.hasChildren) {
                                configNode.hasChildren = true;
                                configNode.text = null;
                            }
                            if(configNode.children == null)
                                configNode.children = new Vector(5);
                            configNode.children.addElement(child);
                            try {
                                if(s.charAt(i) == ',') i++;
                            } catch(Throwable throwable) {
                                return i;
                            }
                        } else {
                            return i;
                        }
                    }

                    i++;
                    return i;
            }
            int k;
            if(inList) {
                int comma = s.indexOf(',', i);
                int paren = s.indexOf(')', i);
                k = l;
                if(comma != -1) k = comma;
                if(paren != -1 && paren < k) k = paren;
            } else {
                k = s.indexOf(' ', i);
                if(k == -1) k = l;
            }
            String value = s.substring(i, k);
            configNode.setValue(value);
            i = k;
            return i;
        } catch(Exception exception) {
            DebugLog.logEvent("Parser.parseParamValue[" + i + "," + s.length() + "] " + exception, 8);
        }
        return i;
    }

    private static int parseMessageId(String s)
    {
        String id = s.substring(6, s.indexOf(" "));
        return Integer.parseInt(id);
    }

    /** @param transBuffer  interrelated requests & responses; the parsed vectors for the listener are stored back into it */
    public final void applyBatchResponse(TransactionBuffer transBuffer)
    {
        String requestText = transBuffer.getName();
        String responseText = transBuffer.getDescription();
        int numRequests = transBuffer.getCount();
        String rawRequests[] = new String[numRequests];
        for(int req = 0, pos = 0; req < rawRequests.length; req++)
        {
            if(req == rawRequests.length - 1)
                rawRequests[req] = requestText.substring(pos);
            else
            {
                int j = requestText.indexOf(" & ", pos);
                rawRequests[req] = requestText.substring(pos, j);
                pos = j + 3;
            }
        }

        String rawResponses[];
        int i = 0;
        int numResponses = 0;
        if(responseText == null) {
            rawResponses = new String[0];
        }
        else {
            while (i != -1)
            {
                String appendStr = " & WV"+WvTemplates.version;
                i = responseText.indexOf(appendStr, i + 1);
                numResponses++;
            }
            rawResponses = new String[numResponses];
            for(int k = 0, pos = 0; k < rawResponses.length; k++)
            {
                if(k == rawResponses.length - 1)
                    rawResponses[k] = responseText.substring(pos);
                else
                {
                    String appendStr = " & WV"+WvTemplates.version;
                    int curPos = responseText.indexOf(appendStr, pos);
                    rawResponses[k] = responseText.substring(pos, curPos);
                    pos = curPos + 3;
                }
            }
        }

        Vector vv = null; //vector for listener
        int statusDataProvision = transBuffer.getStatus();
        int buffered = rawResponses.length - numRequests;
        for(int res = 0, req = 0; res < rawResponses.length; res++)
        {
            if(buffered == 0) {
                Object reference = transBuffer.getObject(res);
                vv = buildResponseVector(rawRequests[res], rawResponses[res],
                        reference, statusDataProvision);
                transBuffer.setList(vv, res);
                transBuffer.setObject(null/*for clear temp buffer*/, res);
            }
            else
            if(req < numRequests
                    && parseMessageId(rawRequests[req]) == parseMessageId(rawResponses[res]))
            {
                Object reference = transBuffer.getObject(req);
                vv = buildResponseVector(rawRequests[req], rawResponses[res],
                        reference, statusDataProvision);
                transBuffer.setList(vv, res);
                transBuffer.setObject(null, req);
                req++;
            } else {
                transBuffer.addTransaction(-1);
                vv = buildResponseVector("", rawResponses[res], null, statusDataProvision);
                transBuffer.setList(vv, res);
            }
        }
		transBuffer.setDescription(null);
		transBuffer.setTimestamp(System.currentTimeMillis());
    }
    
    private Vector buildResponseVector(String request, String response,
            Object object, int statusDataProvision)
    {
        if(response == null) return null;
        Vector vv = null;
        if(request != null && request.equals("upload")) {
            vv = new Vector();
            vv.addElement(new Integer(51));
            if(response.equals("201") || response.equals("200")) {
                vv.addElement(new Integer(Strings.uploadOk));
            }
            else {
                vv.addElement(new Integer(Strings.uploadFailed));
            }
            vv.addElement(response);
            if(object != null) {
                for(int i = 0; i < ((Object[])object).length; i++) {
                    vv.addElement(((Object[])object)[i]);
                }
            }
            return vv;
        }
        else if(request != null && request.equals("download")) {
            vv = new Vector();
            vv.addElement(new Integer(52));
            vv.addElement(new Integer(37));
            if(object != null) {
                for(int i = 0; i < ((Object[])object).length; i++) {
                    vv.addElement(((Object[])object)[i]);
                }
            }
            return vv;
        } else {
            if(response.length() < 7) {
                if(response.length() != 0)
                    return null;
                if(request != null && request.length() != 0) {
                    if(request.substring(4, 6).equals("PO"))
                        return null;
                    // an empty response is replaced by a generated disconnect status
                    String sStatus = Strings.get(statusDataProvision, Strings.connectionLostText);
                    response = "WV12DI0 ST=(601,\"" + sStatus
                            + "\") EB=(http://www.imservice.example,(ER,5031))";
                }
            }
        }
        if (request.startsWith("http"))
        {
            vv = new Vector();
            vv.addElement(new Integer(35));
            vv.addElement((Integer) object);
            if(response.indexOf("WV12DI") != -1)
            {
                vv.addElement(Strings.get(statusDataProvision, Strings.helpUnavailableText));
            }
            else
                vv.addElement(response);
        }
        else
        if (request.indexOf(Config.getStringProperty("XMLRequestIdent", "WV-CSP-Message")) != -1) {
			Vector v = new Vector();
            String fromField = request.substring(4, 6);
            int index = (Integer)((Object[])object)[0];
			switch (index) {
				default: {
			if(response.indexOf("<Code>200</Code>") == -1) {
                String status = response.substring(
                                        response.indexOf("<Code>") + "<Code>".length(),
                                        response.indexOf("</Code>"));
                String descr = response.substring(
                                        response.indexOf("<Description>") + "<Description>".length(),
                                        response.indexOf("</Description>"));
                v.addElement(new Integer(8));
                v.addElement(fromField);
                v.addElement(status);
                v.addElement(descr);
			} else {
				v.addElement(new Integer(36));
				v.addElement(response);
				v.addElement((String)((Object[])object)[1]);
			}
				} break;

				case 22: {
			if(response.indexOf("<Code>200</Code>") == -1) {
				String status = "";
				if(response.indexOf("<Code>") != -1) {
					status = response.substring(response.indexOf("<Code>") + "<Code>".length(),
										response.indexOf("</Code>"));
				}
				String descr = "";
				if(response.indexOf("<Description>") != -1) {
					descr = response.substring(response.indexOf("<Description>") + "<Description>".length(),
										response.indexOf("</Description>"));
				}
				v.addElement(new Integer(8));
				v.addElement(fromField);
				v.addElement(status);
				v.addElement(descr);
			} else {
                String direct_content = null;
                int in_ind1 = response.indexOf("<DirectContent>");
                if(in_ind1 != -1)
                {
                    direct_content = response.substring(
                            in_ind1 + "<DirectContent>".length(),
                            response.indexOf("</DirectContent>"));
                }
				Object[] oo = (Object[])object;
                String where = (String)oo[1];
                v.addElement(new Integer(45));
                v.addElement(direct_content);
                v.addElement(where);
			}
				} break;
			}
            vv = v;
        } else {
            String fromField = response.substring(4, 6);
            int endFrom = (response.indexOf(' ', 6));
            endFrom++;
			String strResponse = response;
            if(strResponse.length() > (WvTemplates.parserSizeInKb << 10)) {
                DebugLog.logEvent("response was cut [" + strResponse.length() + "] !!!", 8);
                strResponse = strResponse.substring(0, (WvTemplates.parserSizeInKb << 10));
            }
            Vector items = parseFields(strResponse, endFrom);
            DebugLog.logEvent("Parser parse message:" + fromField, 8);
            if(fromField.equals("RL"))
                vv = parseLoginResponse(items, object);
            else if(fromField.equals("AK"))
                vv = parseKeepAliveResponse(items, object);
            else if(fromField.equals("ST"))
                vv = parseStatusResponse(request, items, object);
            else if(fromField.equals("DI"))
                vv = parseDisconnectResponse(items, object);
            else if(fromField.equals("MS"))
                vv = parseMessageResponse(items, object);
            else if(fromField.equals("LG"))
                vv = parseContacts(items);
            else if(fromField.equals("NM"))
                vv = parseIncomingMessage(items);
            else if(fromField.equals("PG"))
                vv = parsePresence(items);
            else if(fromField.equals("QS"))
            vv = new Vector();
            else if(fromField.equals("PN"))
                vv = parsePresenceNotification(items);
            else if(fromField.equals("IU"))
                vv = parseInviteUser(items);
            else if(fromField.equals("RI"))
                vv = parseInviteResponse(items);
            else if(fromField.equals("ML"))
                vv = parseListManageResponse(items, object);
            else if(fromField.equals("WG"))
                vv = parseWatcherList(items);
            else if(fromField.equals("BG"))
                vv = parseBlockList(items);
            else if(fromField.equals("GJ"))
                vv = parseJoinGroupResponse(items, object);
            else if(fromField.equals("UL"))
                vv = parseLeaveGroup(items);
            else if(fromField.equals("GG")) vv = parseGroupChange(items);
            else if(fromField.equals("PR")) vv = parsePresenceAuthorization(items);
            else if(fromField.equals("RG")) vv = parseGroupProfile(items, object);
            else if(fromField.equals("RS")) vv = parseSearchResponse(items, object);
            else if(fromField.equals("MX")) {
                Vector outVector = items;
                Vector vec = parseIncomingMessage(outVector);
                if (vec.elementAt(1) instanceof Vector) {
                    vv = (Vector)vec.elementAt(1);
                    if (vv.elementAt(1) instanceof Alert) {
                        Alert alert = (Alert)vv.elementAt(1);
                        vv.setElementAt(alert, 1);
                        vec.setElementAt(vv, 1);
                    }
                }
                vv = vec;
            }
            else if(fromField.equals("AG")) vv = parseAttributeList(items);
            else if(fromField.equals("PC")) vv = parseClientCapability(items, object);
            else if(fromField.equals("SY")) vv = parseSequenceList(items);
        }
        return vv;
    }

    private static Vector parseLoginResponse(Vector items, Object reference)
    {
        DebugLog.logEvent("TransManager LoginResponse", 8);
        Vector v = new Vector();
        String session = "";
        String statusCode = "";
        String status = "";
        if(reference != null) {
            statusCode = (String)((Object[])reference)[0];
            status = (String)((Object[])reference)[1];
        }

        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("SI")) {
                session = configNode.getValue();
            } else if(configNode.tag.toString().equals("EB")) {
                if(configNode.hasChildren) {
                    Vector children = configNode.getChildren();
                    if(children != null && !children.isEmpty()) {
                        Vector children1 = ((ConfigNode)children.elementAt(0)).getChildren();
                        if(children1 != null && !children1.isEmpty()) {
                            Vector children2 = ((ConfigNode)children1.elementAt(1)).getChildren();
                            if(children2 != null && !children2.isEmpty()) {
                                Vector children3 = ((ConfigNode)children2.elementAt(0)).getChildren();
                                if(children3 != null && !children3.isEmpty()) {
                                    statusCode = ((ConfigNode)children3.elementAt(1)).getValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        DebugLog.logEvent("session Id is " + session, 8);
        v.addElement(new Integer(0));
        v.addElement(session);
        v.addElement(statusCode);
        v.addElement(status);
        return v;
    }

    private static Vector parseKeepAliveResponse(Vector items, Object reference) {
        Vector v = new Vector();
        String time = null;
        String redirectAddr = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("KA")) {
                time = configNode.getValue();
            }
        }

        if(reference != null) {
            if(((String[])reference)[1] != null) {
                redirectAddr = ((String[])reference)[1];
            }
        }
        v.addElement(new Integer(1));
        v.addElement(time);
        if (redirectAddr != null)
            v.addElement(redirectAddr);
        return v;
    }

    private Vector parseStatusResponse(String crequest, Vector items, Object ref)
    {
        Vector v = new Vector();
        String text = ""; String descr = "";
        String agentErrContent  = "";
        String proposed = "";
        String status = "", request = crequest;
        Enumeration e = items.elements();
        request = request.substring(4, 6);
        while(e.hasMoreElements()) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("ST")) {
                if(configNode.hasChildren) {
                    Vector vChildren;
                    if((vChildren = configNode.getChildren()) != null && !vChildren.isEmpty()) {
                        status = text = ((ConfigNode)vChildren.elementAt(0)).getValue();
                        descr = ((ConfigNode)vChildren.elementAt(1)).getValue();
                    }
                } else {
                    status = text = configNode.getValue();
                }
            } else if(configNode.tag.toString().equals("EB")) {
                if(configNode.hasChildren) {
                    Vector configNode3;
                    if((configNode3 = configNode.getChildren()) != null && !configNode3.isEmpty()) {
                        Vector children = ((ConfigNode)configNode3.elementAt(1)).getChildren();
                        String agentDescr = ((ConfigNode)children.elementAt(1)).getValue();
                        if(agentDescr != null)
                            proposed = agentDescr;
                        if(configNode3.size() > 2) {
                            if((children = ((ConfigNode)configNode3.elementAt(2)).getChildren()).size() >= 2)
                                agentErrContent = ((ConfigNode)children.elementAt(1)).getValue();
                        }
                    }
                }
            }
        }
        if(proposed != null && proposed.length() > 0) {
            status = proposed;
        }

        if(status.equals("200")) {
            if(request.equals("UP")) {
                v.addElement(new Integer(2));
                v.addElement(ref);
            } else if(request.equals("CL")) {
                String ctName = (String)((Vector)ref).elementAt(0);
                boolean sendAlert = (Boolean)((Vector)ref).elementAt(1);
                String descr1 = (String)((Vector)ref).elementAt(2);
                v.addElement(new Integer(3));
                v.addElement(ctName);
                v.addElement(descr1);
                v.addElement(new Boolean(sendAlert));
            } else if(request.equals("CG")) {
                v.addElement(new Integer(4));
                v.addElement((String)ref);
            } else if(request.equals("DL")) {
                v.addElement(new Integer(5));
                v.addElement((String)ref);
            } else if(request.equals("YS")) {
                v.addElement(new Integer(33));
                v.addElement(new Boolean(true));
                if(ref != null) {
                    try {
                        v.addElement(((Object[])ref)[0]);
                    } catch (Exception e1) {
                    }
                }
            } else if(request.equals("BE")) {
                int reqCode = ((Integer)((Object[])ref)[0]).intValue();
                if (reqCode == 8) {
                    v.addElement(new Integer(39));
                    v.addElement(((Object[])ref)[1]);
                    if (((Object[])ref).length > 2)
                        v.addElement(((Object[])ref)[2]);
                } else if (reqCode == 7) {
                    v.addElement(new Integer(44));
                    v.addElement(((Object[])ref)[1]);
                    v.addElement(((Object[])ref)[2]);
                    if (((Object[])ref).length > 3)
                        v.addElement(((Object[])ref)[3]);
                }
            } else if(request.equals("GP")) {
                int requestCode = ((Integer)((Object[])ref)[0]).intValue();
                if (requestCode == 13) {
                    v.addElement(new Integer(40));
                    v.addElement(((Object[])ref)[2]);
                    v.addElement(((Object[])ref)[3]);
                }
            } else if(request.equals("RP")) {
                v.addElement(new Integer(46));
            } else if(request.equals("OR")) {
                Object refArray[] = (Object[])ref;
                v.addElement(new Integer(47));
                v.addElement(refArray[0]);
                if (refArray.length > 2)
                    v.addElement(refArray[2]);
            }
            else {
				v.addElement(new Integer(37));
				v.addElement(request);
				if(ref != null) {
					try {
						v.addElement(((Object[])ref)[0]);
					} catch (Exception e1) {
					}
				}
			}
        } else if(request.equals("LR")) {
            if(status.equals("902")) {
                v.addElement(new Integer(7));
                v.addElement(((Object[])ref)[1]);
            } else
            if(status.equals("5031") && text.equals("503")) {
                v.addElement(new Integer(48));
                v.addElement(status);
                v.addElement(descr);
                if (agentErrContent != null && agentErrContent.length() > 0)
                    v.addElement(agentErrContent);
            } else {
				v.addElement(new Integer(34));
				v.addElement(status);
				v.addElement(descr);
				v.addElement((String)((Object[])ref)[0]);
			}
        } else if(request.equals("JG") && status.equals("807")) {
            v.addElement(new Integer(20));
            v.addElement((String)ref);
            v.addElement(new Hashtable());
            v.addElement("");
        } else {
            v.addElement(new Integer(8));
            v.addElement(request);
            v.addElement(status);
            v.addElement(descr);
        }
        return v;
    }

    private static Vector parseDisconnectResponse(Vector items, Object reference) {
        DebugLog.logEvent("Parser DISCONNECT message:", 8);
        Vector v = new Vector();
        String status = "";
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("ST")) {
                if(configNode.hasChildren) {
                    Vector children;
                    if((children = configNode.getChildren()).size() > 1) {
                        status = ((ConfigNode)children.elementAt(1)).getValue();
                    }
                }
            }
        }

        v.addElement(new Integer(9));
        v.addElement(status);
        if(reference instanceof Thread) {
            v.addElement(reference);
        } else {
            try {
                String strParams[] = null;
                if((strParams = (String[])reference).length == 3) {
                    v.addElement(strParams);
                }
            }catch (Exception cast) {}
        }
        return v;
    }

    private static Vector parseMessageResponse(Vector items, Object reference) {
        Vector v = new Vector();
        String status = "", descr = "";
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("ST")) {
                if(configNode.hasChildren) {
                    Vector children;
                    if((children = configNode.getChildren()).size() > 0) {
                        status = ((ConfigNode)children.elementAt(0)).getValue();
                        if(children.size() > 1)
                            descr = ((ConfigNode)children.elementAt(1)).getValue();
                    }
                    continue;
                }
                status = configNode.getValue();
            }
        }
        v.addElement(new Integer(10));
        v.addElement(status);
        v.addElement(descr);
        v.addElement(reference);
        return v;
    }

    private static Vector parseContacts(Vector items)
    {
        Vector v = new Vector();
        Vector listIds = new Vector();
        Vector listEntries = new Vector();
        v.addElement(new Integer(11));
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(!configNode.tag.toString().equals("CL")
                    && !configNode.tag.toString().equals("DL"))
            {
                if(!configNode.tag.toString().equals("DC"))
                    continue;
            }
            if(configNode.tag.toString().equals("CL")) {
                if(configNode.hasChildren) {
                    for(Enumeration e1 = configNode.getChildren().elements();
                            e1.hasMoreElements(); listIds.addElement(((ConfigNode)e1.nextElement()).getValue()));
                } else {
                    listIds.addElement(configNode.getValue());
                }
            } else {
                if(!configNode.tag.toString().equals("DL"))
                {
                    if(!configNode.tag.toString().equals("DC"))
                        continue;
                }
                listIds.addElement(configNode.getValue());
            }
        }

        for(int i = 0; i < listIds.size(); i++) {
            String contact = (String)listIds.elementAt(i);
            if(contact == null) {
                contact = "";
            }
            contact = Protocol.toLower(contact);
            listIds.setElementAt(contact, i);
        }
        v.addElement(listIds);
        for(Enumeration e2 = items.elements(); e2.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e2.nextElement();
            if(configNode.tag.toString().equals("CL")) {
                if(configNode.hasChildren) {
                    for(Enumeration e3 = configNode.getChildren().elements();
                            e3.hasMoreElements();)
                    {
                        String strValue = ((ConfigNode)e3.nextElement()).getValue();
                        listEntries.addElement(new Integer(0));
                        listEntries.addElement(strValue);
                        listEntries.addElement(new Boolean(false));
                    }
                } else {
                    listEntries.addElement(new Integer(0));
                    listEntries.addElement(configNode.getValue());
                    listEntries.addElement(new Boolean(false));
                }
            } else {
                if(!configNode.tag.toString().equals("DL"))
                {
                    if(!configNode.tag.toString().equals("DC"))
                        continue;
                }
                if(configNode.tag.toString().equals("DL"))
                {
                    listEntries.addElement(new Integer(1));
                } else {
                    if(configNode.tag.toString().equals("DC"))
                        listEntries.addElement(new Integer(2));
                }
                listEntries.addElement(configNode.getValue());
                listEntries.addElement(new Boolean(true));
            }
        }
		v.addElement(listEntries);
		if(items.size() == 0 || listIds.size() == 0)
			v.addElement(new Boolean(true));
        return v;
    }

    private static Vector parseIncomingMessage(Vector items) {
        Vector v = new Vector();
        String service = "";
        String from = null;
        Hashtable hContent = null;
        String date = "";
        String content = "";
        String groupName = "";
        Vector alerts = new Vector();
        v.addElement(new Integer(12));
        alerts.addElement("IM");

        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(!configNode.tag.toString().equals("SE")
                    && !configNode.tag.toString().equals("SG"))
            {
                if(configNode.tag.toString().equals("SM")) {
                    service = configNode.tag.toString();
                    hContent = configNode.toTable(1, 0);
                } else if(configNode.tag.toString().equals("DT")) {
                    date = configNode.getValue();
                } else if(configNode.tag.toString().equals("MI")) {
                    String messageId = configNode.getValue();
                } else if(configNode.tag.toString().equals("MC")) {
                    content = configNode.getValue();
                } else if(configNode.tag.toString().equals("RM")) {
                    groupName = configNode.getValue();
                } 
            } else {
                service = configNode.tag.toString();
                from = configNode.getValue();
            }
        }

        Alert alert = new Alert();
        alert.setKey(Protocol.stripWvPrefix(from));
        alert.setLabel(content);
        alert.setTimestamp(System.currentTimeMillis());
        alert.setUnread(true);
        alerts.addElement(alert);
        if(from != null) {
            alert.setPriority(1);
            v.addElement(alerts);
            v.addElement(service);
            v.addElement(date);
        } else
        if(hContent != null) {
            alert.setPriority(8);
			v.addElement(alerts);
            v.addElement(service);
            v.addElement(hContent);
            v.addElement(groupName);
        }
        return v;
    }

    private static Vector parsePresence(Vector items) {
        Vector v = new Vector();
        v.addElement(new Integer(13));
        for(Enumeration enumr = items.elements(); enumr.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            if(configNode.tag.toString().equals("PR"))
                for(Enumeration enumr1 = configNode.getChildren().elements(); enumr1.hasMoreElements();) {
                    ConfigNode configNode4 = (ConfigNode)enumr1.nextElement();
                    if(configNode4.hasChildren) {
                        Vector children;
                        String prID = ((ConfigNode)(children = configNode4.getChildren()).elementAt(0)).getValue();
                        if(children.size() > 1) {
                            Hashtable prTable = ((ConfigNode)children.elementAt(1)).toTable(0, 2);
                            v.addElement(Protocol.stripWvPrefix(prID));
                            v.addElement(prTable);
                        }
                    }
                }
            
        }
        return v;
    }

    private static Vector parsePresenceNotification(Vector items)
    {
        Vector v = new Vector();
        Vector data = new Vector();
        Conversation s = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("PR"))
            {
                Enumeration children1 = configNode.getChildren().elements();
                Vector sd = new Vector();
                Vector sdData = new Vector();
                v.addElement(new Integer(14));
                sd.addElement("PN");
                while(children1.hasMoreElements()) {
                    Vector details = new Vector();
                    String details1[] = new String[3];
                    ConfigNode configNode1 = (ConfigNode)children1.nextElement();
                    if(configNode1.hasChildren) {
                        Vector children2 = configNode1.getChildren();
                        String nameOrId = Protocol.stripWvPrefix(((ConfigNode)children2.elementAt(0)).getValue());
                        s = new Conversation();
                        s.initName(nameOrId);
                        if(children2.size() > 1) {
                            Hashtable hash = ((ConfigNode)children2.elementAt(1)).toTable(0, 2);
                            if(hash.containsKey("OS")) {
                                details.addElement(new Integer(0));
                                String status = hash.get("OS").toString();
                                if(status.equals("T"))
                                    s.setActive(true); else s.setActive(false);
                                details1[0] = status;
                            }
                            if(hash.containsKey("UA")) {
                                details.addElement(new Integer(1));
                                String user = hash.get("UA").toString();
                                details1[1] = user;
                            }
                            if(hash.containsKey("ST")) {
                                String fullStatus = hash.get("ST").toString();
                                int separatorIndx = fullStatus.indexOf(";");
                                if(separatorIndx == -1) {
                                    details.addElement(new Integer(2));
                                    details1[2] = hash.get("ST").toString();
                                    details.addElement(new Integer(3));
                                }
                                else
                                {
                                    details.addElement(new Integer(2));
                                    details1[2] = fullStatus.substring(0, separatorIndx);
                                    details.addElement(new Integer(3));
                                    String statusNote = fullStatus.substring(separatorIndx + 1);
                                    s.note = statusNote;
                                }
                            }
                            if(hash.containsKey("AI"))
                            {
                                details.addElement(new Integer(4));
                                s.setSubject(hash.get("AI").toString());
                            }
                            sd.addElement(s);
                            sd.addElement(details);
                            sdData.addElement(details1);
                        }
                    }
                }
                v.addElement(sd);
                v.addElement(sdData);
            }
        }
        return v;
    }

    private static Vector parseInviteUser(Vector items) {
        Vector v = new Vector();
        Enumeration enumr = items.elements();
        Object detail = null;
        String contactName = "";
        String itemType = "";
        Object data = null;
        String params = "";
        while(enumr.hasMoreElements()) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            if(configNode.tag.toString().equals("II")) {
                itemType = configNode.getValue();
            } else
            if(configNode.tag.toString().equals("IT")) {
                if(configNode.getValue() == "GR");
            } else
            if(configNode.tag.toString().equals("SE")
                    || configNode.tag.toString().equals("UI")) {
                contactName = Protocol.stripWvPrefix(configNode.getValue());
            } else
            if(configNode.tag.toString().equals("GI")
                    || configNode.tag.toString().equals("IM")
                    || configNode.tag.toString().equals("PR")
                    || configNode.tag.toString().equals("SC")
                    || configNode.tag.toString().equals("GM")) {
                params = configNode.getValue();
            }
        }

        Alert alert = new Alert();
        alert.setKey(contactName);
        alert.setPriority(4);
        alert.setLabel("");
        alert.setTimestamp(System.currentTimeMillis());
        alert.setUrl(params);
        alert.setNote(contactName.indexOf(valueSeparator) == -1 ? contactName : contactName.
                substring(0, contactName.indexOf(valueSeparator)));
        v.addElement(new Integer(15));
        v.addElement(contactName);
        v.addElement(itemType);
        v.addElement(params);
        v.addElement(alert);
        return v;
    }

    private static Vector parseInviteResponse(Vector items)
    {
        Vector v = new Vector();
        Enumeration enumr = items.elements();
        String itemInfo = "";
        boolean isAccessible = false;
        String accessKey = "";
        String detail = "";
        while(enumr.hasMoreElements()) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            if(configNode.tag.toString().equals("II")) {
                itemInfo = configNode.getValue();
            } else
            if(configNode.tag.toString().equals("AC")) {
                isAccessible = configNode.isTrue();
            } else
            if(configNode.tag.toString().equals("IX")) {
                accessKey = configNode.getValue();
            } else
            if(configNode.tag.toString().equals("SN") ||
                    configNode.tag.toString().equals("ON")) {
                Hashtable hashtable = configNode.toTable(1, 0);
                Enumeration enum2 = hashtable.keys();
                if(enum2.hasMoreElements()) {
                    detail = (String)enum2.nextElement();
                }
            } else
            if(configNode.tag.toString().equals("SE")) {
                detail = configNode.getValue();
            }
        }

        v.addElement(new Integer(16));
        v.addElement(Protocol.stripWvPrefix(detail));
        v.addElement(accessKey);
        v.addElement(itemInfo);
        v.addElement(new Boolean(isAccessible));
        return v;
    }

    private static Vector parseListManageResponse(Vector items, Object reference)
    {
        Vector v = new Vector();
        Object args[] = (Object[])reference;
        Hashtable member = new Hashtable();
        Hashtable feedback = null;
        String status = "200";

        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode properties = (ConfigNode)e.nextElement();
            if(properties.tag.toString().equals("CP")) {
                feedback = properties.toTable(0, 1);
                continue;
            }
            if(properties.tag.toString().equals("UN")) {
                member = properties.toTable(1, 0);
                continue;
            }
            if(properties.tag.toString().equals("ST"))
                status = properties.getValue();
        }

        if(status.equals("200")) {
            String args2[] = new String[member.size() << 1];
            int i = 0;
            for(Enumeration pair = member.keys(); pair.hasMoreElements();) {
                String tempKey = (String)pair.nextElement();
                Object tempvalue = member.get(tempKey);
                String valueStr;
                if((valueStr = (String)tempvalue) != null && valueStr.equals(tempKey)) {
                    if(valueStr.startsWith("wv:")) {
                        try {
                            valueStr = valueStr.substring(3);
                        } catch(Exception exception) {}
                    }
                }
                args2[i] = Protocol.stripWvPrefix(tempKey);
                args2[i + 1] = valueStr;
                i += 2;
            }

            int action = ((Integer)args[0]).intValue();
            if(action == 5) {
                String groupName = (String)args[1];
                String groupType = (String)args[2];
                String welcomeMessage = (String)args[3];
                Conversation g = new Conversation();
                g.initName(Protocol.stripWvPrefix(groupName));
                g.setSubject(groupType);
                g.setGroup(welcomeMessage);
                v.addElement(new Integer(41));
                v.addElement(g);
                if(args.length > 4)
                    v.addElement(args[4]);
            } else
            if(action == 6) { 
                String membersNum = (String)args[1];
                v.addElement(new Integer(42));
                v.addElement(membersNum);
                v.addElement(args[2]);
                if (args.length > 3 && args[3] != null)
                    v.addElement(args[3]);
            } else
            if(action == 10) {
                String groupName = (String)args[1];
                String description = (String)args[2];
                v.addElement(new Integer(43));
                v.addElement(groupName);
                v.addElement(description);
            } else
            {
                v.addElement(new Integer(17));
                v.addElement((String)args[1]);
                v.addElement(feedback);
                v.addElement(args2);
            }
        } else
        {
            v.addElement(new Integer(8));
            v.addElement("ML");
            v.addElement(status);
            v.addElement("");
        }

        return v;
    }

    private static Vector parseWatcherList(Vector items)
    {
        Vector v = new Vector();
        Hashtable descr = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("WA")) {
                descr = configNode.toTable(0, 1);
            }
        }

        v.addElement(new Integer(18));
        v.addElement(descr);
        return v;
    }

    private static Vector parseBlockList(Vector items)
    {
        Vector v = new Vector();
        boolean access = false;
        String blockList[] = null;
        Hashtable aliases = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("BU")) {
                access = configNode.isTrue();
            } else
            if(configNode.tag.toString().equals("BL")) {
                blockList = configNode.getStrings();
            } else
            if(configNode.tag.toString().equals("BS"))
                aliases = configNode.toTable(1, 0);
        }

        Hashtable blockedUsers = new Hashtable();
        if(blockList != null) {
            for(int i = 0; i < blockList.length; i++) {
                String bl = Protocol.stripWvPrefix(blockList[i]);
                String alias = null;
                if(aliases != null)
                    alias = (String)aliases.get(blockList[i]);
                if(alias == null) {
                    int spacialCharPos = bl.indexOf(valueSeparator);
                    if(spacialCharPos != -1) {
                        alias = bl.substring(0, spacialCharPos);
                    } else {
                        alias = bl;
                    }
                }
                blockedUsers.put(bl, alias);
            }

        }
        v.addElement(new Integer(19));
        v.addElement(new Boolean(access));
        v.addElement(blockedUsers);
        return v;
    }
    
    private static Vector parseJoinGroupResponse(Vector items, Object reference)
    {
        Vector v = new Vector();
        String group = (String)reference;
        Hashtable users = null;
        String welcomeText = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("JU")) {
                users = configNode.toTable(1, 0);
            } else
            if(configNode.tag.toString().equals("WT"))
                welcomeText = configNode.getValue();
        }

        v.addElement(new Integer(20));
        v.addElement(group);
        v.addElement(users);
        v.addElement(welcomeText);
        return v;
    }
    
    private static Vector parseLeaveGroup(Vector items) {
        Vector v = new Vector();
        String itemInfo = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("GI")) {
                itemInfo = configNode.getValue();
            }
        }

        itemInfo = Protocol.toLower(itemInfo);
        v.addElement(new Integer(21));
        v.addElement(itemInfo);
        return v;
    }

    private static Vector parseGroupChange(Vector items)
    {
        Vector result = new Vector();
        String groupId = null;
        Hashtable lastUserInfo = null;
        Hashtable usersInfo = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode property = (ConfigNode)e.nextElement();
            if(property.tag.toString().equals("GI")) {
                groupId = property.getValue();
            } else
            if(property.tag.toString().equals("JU")) {
                if(!"(\"\")".equals(property.getValue()))
                    usersInfo = property.toTable(1, 0);
            } else
            if(property.tag.toString().equals("LU") &&
                    !"null".equals(property.getValue()))
                lastUserInfo = property.toTable(1, 0);
        }

        result.addElement(new Integer(22));
        result.addElement(groupId);
        result.addElement(usersInfo);
        result.addElement(lastUserInfo);
        return result;
    }

    private static Vector parsePresenceAuthorization(Vector items)
    {
        Vector v = new Vector();
        String userName = null;
        Vector vresp = new Vector();
        vresp.addElement("IM");
        for(Enumeration enumr = items.elements(); enumr.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            if(configNode.tag.toString().equals("UI"))
                userName = configNode.getValue();
        }

        Alert alert = new Alert();
        alert.setPriority(2);
        alert.setKey(Protocol.stripWvPrefix(userName));
        alert.setTimestamp(System.currentTimeMillis());
        alert.setUnread(true);
        v.addElement(new Integer(23));
        v.addElement(alert);
        return v;
    }

    private static Vector parseGroupProfile(Vector items, Object reference)
    {
        Vector result = new Vector();
        String feedback = null;
        Alert alert = null;
        if(reference instanceof String)
            feedback = (String)reference;
        else if(reference instanceof Alert)
            alert = (Alert)reference;
        Enumeration e = items.elements();
        Hashtable h = null;
        result.addElement(new Integer(24));
        while(e.hasMoreElements()){
            ConfigNode c = (ConfigNode)e.nextElement();
            if(c.tag.toString().equals("GP")) {
                h = c.toTable(0, 1);
            }
        }
        
        if (alert != null) {
			String typeStr = (String)h.get("TY");
			boolean isPublic = (typeStr != null) && typeStr.equals("Public");
			alert.setLabel((String)h.get("NM") + itemSeparator + (isPublic ? "1" : "0") + itemSeparator);
			alert.setTimestamp(System.currentTimeMillis());
			result.addElement(alert);
		}
        result.addElement(feedback);
        result.addElement(h);
        return result;
    }

    private static Vector parseSearchResponse(Vector items, Object reference)
    {
        Vector v = new Vector();
        String searchID = null;
        int result = -1;
        boolean last = false;
        int mask = -1;
        String users[] = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            if(configNode.tag.toString().equals("SD"))
                searchID = configNode.getValue();
            else
            if(configNode.tag.toString().equals("SF"))
                result = configNode.getInt();
            else
            if(configNode.tag.toString().equals("CF"))
                last = configNode.isTrue();
            else
            if(configNode.tag.toString().equals("SX"))
            {
                mask = configNode.getInt();
            } else
            if(configNode.tag.toString().equals("SR"))
                users = configNode.getStrings();
        }

        v.addElement(new Integer(25));
        v.addElement(searchID);
        v.addElement(new Integer(result));
        v.addElement(new Boolean(last));
        v.addElement(new Integer(mask));
        v.addElement(users);
        v.addElement((String)reference);
        return v;
    }

    private static Vector parseAttributeList(Vector items)
    {
        Vector result = new Vector();
        String data[] = null;
        Enumeration e = items.elements();
        while(e.hasMoreElements()) {
            ConfigNode n = (ConfigNode)e.nextElement();
            if(n.tag.toString().equals("DA"))
                data = n.getStrings();
        }

        result.addElement(new Integer(29));
        result.addElement(data);
        return result;
    }

    private static Vector parseClientCapability(Vector items, Object order) {
        Vector result = new Vector();
        Hashtable hash = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode n = (ConfigNode)e.nextElement();
            if(n.tag.toString().equals("AP"))
                hash = n.toTable(0, 1);
        }

        result.addElement(new Integer(30));
        result.addElement(hash);
        result.addElement((Boolean)order);
        return result;
    }

    private static Vector parseSequenceList(Vector items) {
        Vector result = new
                Vector();
        Enumeration enumerator = items.elements();
        while(enumerator.hasMoreElements()) {
            ConfigNode oneConfig = (ConfigNode)enumerator.nextElement();
            ConfigNode oneConfig0 = oneConfig;
            ConfigNode oneConfig1 = oneConfig;
            if(oneConfig.tag.toString().equals("SQ")) {
                Enumeration alerts = oneConfig0.getChildren().elements();
                while(alerts.hasMoreElements()) {
                    Vector hashv = ((ConfigNode)alerts.nextElement()).getChildren();
                    int index = 0;
                    String senderName = ((ConfigNode)hashv.elementAt(index++)).getValue();
                    boolean isUrgent = false;
                    String s = ((ConfigNode)hashv.elementAt(index++)).getValue();
                    if(s != null && s.equals("T"))
                        isUrgent = true;
                    String text = ((ConfigNode)hashv.elementAt(index++)).getValue();
                    Vector to = ((ConfigNode)hashv.elementAt(index++)).getChildren();
                    Vector to1 = new Vector();
                    if(to != null) {
                        for(int i = 0; i < to.size(); i++) {
                            ConfigNode sName;
                            to1.addElement(((sName = (ConfigNode)to.elementAt(i))).getStrings());
                        }
                    }
                    StringBuffer table = new StringBuffer();
                    while(index < hashv.size()) {
                        if(hashv.elementAt(index) != null)
                            table.append(((ConfigNode)hashv.elementAt(index++)).getValue());
                        else
                            break;
                    }
                    String tableString = table.toString();
                    Alert alert = new Alert();
                    alert.setFlagged(isUrgent);
                    alert.setKey(senderName);
                    alert.setLabel(text);
                    alert.setEntries(to1);
                    alert.setUrl(tableString);
                    alert.setPriority(64);
                    alert.setUnread(true);
                    alert.setTimestamp(System.currentTimeMillis());
                    result.addElement(new Integer(32));
                    result.addElement(alert);
                }
            }
        }
        return result;
    }
}
