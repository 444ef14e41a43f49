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
                String s1 = s.substring(i, i + 2);
                configNode.tag = new StringBuffer(s1);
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
    
    private int parseParamValue(ConfigNode configNode, String s, int i, boolean flag) {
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
                        String s1 = s.substring(i, j);
                        configNode.text.append(s1);
                        i = j + 1;
                    }
                    return i;

                case 40: // '('
                    for(i++; i < s.length() && s.charAt(i) != ')';)
                    {
                        ConfigNode configNode1 = new ConfigNode();
                        i = parseParamValue(configNode1, s, i, true);
                        if(i < l) {
                            if(!configNode.hasChildren) {
                                configNode.hasChildren = true;
                                configNode.text = null;
                            }
                            if(configNode.children == null)
                                configNode.children = new Vector(5);
                            configNode.children.addElement(configNode1);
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
            if(flag) {
                int h = s.indexOf(',', i);
                int i1 = s.indexOf(')', i);
                k = l;
                if(h != -1) k = h;
                if(i1 != -1 && i1 < k) k = i1;
            } else {
                k = s.indexOf(' ', i);
                if(k == -1) k = l;
            }
            String s2 = s.substring(i, k);
            configNode.setValue(s2);
            i = k;
            return i;
        } catch(Exception exception) {
            DebugLog.logEvent("Parser.parseParamValue[" + i + "," + s.length() + "] " + exception, 8);
        }
        return i;
    }

    private static int parseMessageId(String s)
    {
        String s1 = s.substring(6, s.indexOf(" "));
        return Integer.parseInt(s1);
    }

    /** @param transBuffer  interrelated requests & responses; the parsed vectors for the listener are stored back into it */
    public final void applyBatchResponse(TransactionBuffer transBuffer)
    {
        String s = transBuffer.getName();
        String s1 = transBuffer.getDescription();
        int numRequests = transBuffer.getCount();
        String rawRequests[] = new String[numRequests];
        for(int i4 = 0, nr = 0; i4 < rawRequests.length; i4++)
        {
            if(i4 == rawRequests.length - 1)
                rawRequests[i4] = s.substring(nr);
            else
            {
                int j = s.indexOf(" & ", nr);
                rawRequests[i4] = s.substring(nr, j);
                nr = j + 3;
            }
        }

        String rawResponses[];
        int i = 0;
        int numResponses = 0;
        if(s1 == null) {
            rawResponses = new String[0];
        }
        else {
            while (i != -1)
            {
                String appendStr = " & WV"+WvTemplates.version;
                i = s1.indexOf(appendStr, i + 1);
                numResponses++;
            }
            rawResponses = new String[numResponses];
            for(int k = 0, nr = 0; k < rawResponses.length; k++)
            {
                if(k == rawResponses.length - 1)
                    rawResponses[k] = s1.substring(nr);
                else
                {
                    String appendStr = " & WV"+WvTemplates.version;
                    int curPos = s1.indexOf(appendStr, nr);
                    rawResponses[k] = s1.substring(nr, curPos);
                    nr = curPos + 3;
                }
            }
        }

        Vector vv = null; //vector for listener
        int n1 = rawRequests.length;
        int statusDataProvision = transBuffer.getStatus();
        int buffered = rawResponses.length - numRequests;
        for(int i5 = 0, l4 = 0; i5 < rawResponses.length; i5++)
        {
            if(buffered == 0) {
                Object reference = transBuffer.getObject(i5);
                vv = buildResponseVector(rawRequests[i5], rawResponses[i5],
                        reference, statusDataProvision);
                transBuffer.setList(vv, i5);
                transBuffer.setObject(null/*for clear temp buffer*/, i5);
            }
            else
            if(l4 < n1
                    && parseMessageId(rawRequests[l4]) == parseMessageId(rawResponses[i5]))
            {
                Object reference = transBuffer.getObject(l4);
                vv = buildResponseVector(rawRequests[l4], rawResponses[i5],
                        reference, statusDataProvision);
                transBuffer.setList(vv, i5);
                transBuffer.setObject(null, l4);
                l4++;
            } else {
                transBuffer.addTransaction(-1);
                vv = buildResponseVector("", rawResponses[i5], null, statusDataProvision);
                transBuffer.setList(vv, i5);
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
            int statusDP = statusDataProvision;
            Object reference = object;
            String response_r = response;
            vv = new Vector();
            vv.addElement(new Integer(35));
            vv.addElement((Integer) reference);
            if(response_r.indexOf("WV12DI") != -1)
            {
                vv.addElement(Strings.get(statusDP, Strings.helpUnavailableText));
            }
            else
                vv.addElement(response_r);
        }
        else
        if (request.indexOf(Config.getStringProperty("XMLRequestIdent", "WV-CSP-Message")) != -1) {
			Object reference = object;
			String response_r = response;
			String request_r = request;
			Vector v = new Vector();
            String fromField = request_r.substring(4, 6);
            int index = (Integer)((Object[])reference)[0];
			switch (index) {
				default: {
			if(response_r.indexOf("<Code>200</Code>") == -1) {
                String status = response_r.substring(
                                        response_r.indexOf("<Code>") + "<Code>".length(),
                                        response_r.indexOf("</Code>"));
                String descr = response_r.substring(
                                        response_r.indexOf("<Description>") + "<Description>".length(),
                                        response_r.indexOf("</Description>"));
                v.addElement(new Integer(8));
                v.addElement(fromField);
                v.addElement(status);
                v.addElement(descr);
			} else {
				v.addElement(new Integer(36));
				v.addElement(response_r);
				v.addElement((String)((Object[])reference)[1]);
			}
				} break;

				case 22: {
			if(response_r.indexOf("<Code>200</Code>") == -1) {
				String status = "";
				if(response_r.indexOf("<Code>") != -1) {
					status = response_r.substring(response_r.indexOf("<Code>") + "<Code>".length(),
										response_r.indexOf("</Code>"));
				}
				String descr = "";
				if(response_r.indexOf("<Description>") != -1) {
					descr = response_r.substring(response_r.indexOf("<Description>") + "<Description>".length(),
										response_r.indexOf("</Description>"));
				}
				v.addElement(new Integer(8));
				v.addElement(fromField);
				v.addElement(status);
				v.addElement(descr);
			} else {
                String direct_content = null;
                int in_ind1 = response_r.indexOf("<DirectContent>");
                if(in_ind1 != -1)
                {
                    direct_content = response_r.substring(
                            in_ind1 + "<DirectContent>".length(),
                            response_r.indexOf("</DirectContent>"));
                }
				Object[] oo = (Object[])reference;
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
                vv = parseProfileList(items);
            else if(fromField.equals("IU"))
                vv = parseInfoItem(items);
            else if(fromField.equals("RI"))
                vv = parseAccountInfo(items);
            else if(fromField.equals("ML"))
                vv = parseJoinResponse(items, object);
            else if(fromField.equals("WG"))
                vv = parseAttributeTable(items);
            else if(fromField.equals("BG"))
                vv = parseBlockList(items);
            else if(fromField.equals("GJ"))
                vv = parseJoinGroupResponse(items, object);
            else if(fromField.equals("UL"))
                vv = parseGroupInfo(items);
            else if(fromField.equals("GG")) vv = parseGroupJoin(items);
            else if(fromField.equals("PR")) vv = parseUserInfo(items);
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
            else if(fromField.equals("AG")) vv = parseDataArray(items);
            else if(fromField.equals("PC")) vv = parseAppPermission(items, object);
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode11 = configNode;
            if(configNode.tag.toString().equals("SI")) {
                session = configNode1.getValue();
            } else if(configNode1.tag.toString().equals("EB")) {
                ConfigNode configNode2 = configNode1;
                if(configNode1.hasChildren) {
                    Vector configNode3_0;
                    Vector children = configNode3_0 = configNode2.getChildren();
                    if(children != null && !children.isEmpty()) {
                        Vector configNode3_1;
                        Vector children1 = configNode3_1 = ((ConfigNode)children.elementAt(0)).getChildren();
                        if(children1 != null && !children1.isEmpty()) {
                            Vector configNode3_2;
                            Vector children2 = configNode3_2 = ((ConfigNode)children1.elementAt(1)).getChildren();
                            if(children2 != null && !children2.isEmpty()) {
                                Vector configNode3_3;
                                Vector children3 = configNode3_3 = ((ConfigNode)children2.elementAt(0)).getChildren();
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("KA")) {
                ConfigNode configNode3 = configNode1;
                time = configNode1.getValue();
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
            ConfigNode origin = configNode;
            ConfigNode configNode11 = configNode;
            if(configNode.tag.toString().equals("ST")) {
                ConfigNode cn = origin;
                if(origin.hasChildren) {
                    Vector vChildren;
                    if((vChildren = cn.getChildren()) != null && !vChildren.isEmpty()) {
                        status = text = ((ConfigNode)vChildren.elementAt(0)).getValue();
                        descr = ((ConfigNode)vChildren.elementAt(1)).getValue();
                    }
                } else {
                    status = text = origin.getValue();
                }
            } else if(origin.tag.toString().equals("EB")) {
                if(origin.hasChildren) {
                    Vector configNode3;
                    if((configNode3 = origin.getChildren()) != null && !configNode3.isEmpty()) {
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
            ConfigNode configNode4 = configNode;
            ConfigNode configNode1 = configNode;
            if(configNode.tag.toString().equals("ST")) {
                ConfigNode configNode2 = configNode4;
                if(configNode4.hasChildren) {
                    Vector children;
                    if((children = configNode2.getChildren()).size() > 1) {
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("ST")) {
                ConfigNode configNode3 = configNode1;
                if(configNode1.hasChildren) {
                    Vector children;
                    if((children = configNode3.getChildren()).size() > 0) {
                        status = ((ConfigNode)children.elementAt(0)).getValue();
                        if(children.size() > 1)
                            descr = ((ConfigNode)children.elementAt(1)).getValue();
                    }
                    continue;
                }
                status = configNode3.getValue();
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
        Vector v12 = new Vector();
        Vector v20 = new Vector();
        v.addElement(new Integer(11));
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode1 = (ConfigNode)e.nextElement();
            ConfigNode configNode = configNode1;
            ConfigNode configNode9 = configNode1;
            if(!configNode1.tag.toString().equals("CL")
                    && !configNode.tag.toString().equals("DL"))
            {
                ConfigNode configNode11 = configNode;
                if(!configNode.tag.toString().equals("DC"))
                    continue;
            }
            ConfigNode configNode12 = configNode;
            if(configNode.tag.toString().equals("CL")) {
                ConfigNode configNode2 = configNode;
                if(configNode.hasChildren) {
                    for(Enumeration e1 = configNode2.getChildren().elements();
                            e1.hasMoreElements(); v12.addElement(((ConfigNode)e1.nextElement()).getValue()));
                } else {
                    v12.addElement(configNode2.getValue());
                }
            } else {
                ConfigNode configNode3 = configNode;
                if(!configNode.tag.toString().equals("DL"))
                {
                    ConfigNode configNode4 = configNode;
                    if(!configNode.tag.toString().equals("DC"))
                        continue;
                }
                ConfigNode configNode5 = configNode;
                if(!configNode.tag.toString().equals("DL"))
                {
                    ConfigNode configNode6 = configNode;
                    if(configNode.tag.toString().equals("DC"));
                }
                v12.addElement(configNode3.getValue());
            }
        }

        for(int i = 0; i < v12.size(); i++) {
            String contact = (String)v12.elementAt(i);
            if(contact == null) {
                contact = "";
            }
            contact = Protocol.toLower(contact);
            v12.setElementAt(contact, i);
        }
        v.addElement(v12);
        for(Enumeration e2 = items.elements(); e2.hasMoreElements();) {
            ConfigNode configNode7 = (ConfigNode)e2.nextElement();
            ConfigNode configNode4 = configNode7;
            ConfigNode configNode13 = configNode7;
            if(configNode7.tag.toString().equals("CL")) {
                ConfigNode configNode8 = configNode4;
                if(configNode4.hasChildren) {
                    for(Enumeration e3 = configNode8.getChildren().elements();
                            e3.hasMoreElements();)
                    {
                        String strValue = ((ConfigNode)e3.nextElement()).getValue();
                        v20.addElement(new Integer(0));
                        v20.addElement(strValue);
                        v20.addElement(new Boolean(false));
                    }
                } else {
                    v20.addElement(new Integer(0));
                    v20.addElement(configNode8.getValue());
                    v20.addElement(new Boolean(false));
                }
            } else {
                ConfigNode configNode_1 = configNode4;
                if(!configNode4.tag.toString().equals("DL"))
                {
                    ConfigNode configNode_4 = configNode4;
                    if(!configNode4.tag.toString().equals("DC"))
                        continue;
                }
                ConfigNode currentNode = configNode4;
                if(configNode4.tag.toString().equals("DL"))
                {
                    v20.addElement(new Integer(1));
                } else {
                    ConfigNode configNode_6 = configNode4;
                    if(configNode4.tag.toString().equals("DC"))
                        v20.addElement(new Integer(2));
                }
                v20.addElement(configNode_1.getValue());
                v20.addElement(new Boolean(true));
            }
        }
		v.addElement(v20);
		if(items.size() == 0 || v12.size() == 0)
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(!configNode.tag.toString().equals("SE")
                    && !configNode1.tag.toString().equals("SG"))
            {
                if(configNode1.tag.toString().equals("SM")) {
                    ConfigNode configNode3 = configNode1;
                    service = configNode1.tag.toString();
                    hContent = configNode3.toTable(1, 0);
                } else if(configNode1.tag.toString().equals("DT")) {
                    date = configNode1.getValue();
                } else if(configNode1.tag.toString().equals("MI")) {
                    String messageId = configNode1.getValue();
                } else if(configNode1.tag.toString().equals("MC")) {
                    content = configNode1.getValue();
                } else if(configNode1.tag.toString().equals("RM")) {
                    ConfigNode configNode4 = configNode1;
                    groupName = configNode1.getValue();
                } 
            } else {
                ConfigNode configNode5 = configNode1;
                service = configNode1.tag.toString();
                from = configNode1.getValue();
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode6 = configNode;
            if(configNode.tag.toString().equals("PR"))
                for(Enumeration enumr1 = configNode1.getChildren().elements(); enumr1.hasMoreElements();) {
                    ConfigNode configNode4 = (ConfigNode)enumr1.nextElement();
                    ConfigNode configNode2 = configNode4;
                    ConfigNode configNode7 = configNode4;
                    if(configNode4.hasChildren) {
                        Vector children;
                        String prID = ((ConfigNode)(children = configNode2.getChildren()).elementAt(0)).getValue();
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

    private static Vector parseProfileList(Vector items)
    {
        Vector v = new Vector();
        Vector data = new Vector();
        Conversation s = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            ConfigNode configNode9 = configNode;
            ConfigNode configNode10 = configNode;
            if(configNode.tag.toString().equals("PR"))
            {
                Enumeration children1 = configNode9.getChildren().elements();
                Vector sd = new Vector();
                Vector sdData = new Vector();
                v.addElement(new Integer(14));
                sd.addElement("PN");
                while(children1.hasMoreElements()) {
                    Vector details = new Vector();
                    String details1[] = new String[3];
                    ConfigNode configNode1 = (ConfigNode)children1.nextElement();
                    ConfigNode configNode2 = configNode1;
                    ConfigNode configNode11 = configNode1;
                    if(configNode1.hasChildren) {
                        Vector children2 = configNode2.getChildren();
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

    private static Vector parseInfoItem(Vector items) {
        Vector v = new Vector();
        Enumeration enumr = items.elements();
        Object detail = null;
        String contactName = "";
        String itemType = "";
        Object data = null;
        String params = "";
        while(enumr.hasMoreElements()) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("II")) {
                ConfigNode configNode3 = configNode1;
                itemType = configNode1.getValue();
            } else
            if(configNode1.tag.toString().equals("IT")) {
                ConfigNode configNode4 = configNode1;
                if(configNode1.getValue() == "GR");
            } else
            if(configNode1.tag.toString().equals("SE")
                    || configNode1.tag.toString().equals("UI")) {
                contactName = Protocol.stripWvPrefix(configNode1.getValue());
            } else
            if(configNode1.tag.toString().equals("GI")
                    || configNode1.tag.toString().equals("IM")
                    || configNode1.tag.toString().equals("PR")
                    || configNode1.tag.toString().equals("SC")
                    || configNode1.tag.toString().equals("GM")) {
                ConfigNode configNode5 = configNode1;
                params = configNode1.getValue();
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

    private static Vector parseAccountInfo(Vector items)
    {
        Vector v = new Vector();
        Enumeration enumr = items.elements();
        String itemInfo = "";
        boolean isAccessible = false;
        String accessKey = "";
        String detail = "";
        while(enumr.hasMoreElements()) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            ConfigNode configNode1 = configNode;
            ConfigNode configNode8 = configNode;
            if(configNode.tag.toString().equals("II")) {
                itemInfo = configNode1.getValue();
            } else
            if(configNode1.tag.toString().equals("AC")) {
                isAccessible = configNode1.isTrue();
            } else
            if(configNode1.tag.toString().equals("IX")) {
                accessKey = configNode1.getValue();
            } else
            if(configNode1.tag.toString().equals("SN") ||
                    configNode1.tag.toString().equals("ON")) {
                ConfigNode configNode2 = configNode1;
                Hashtable hashtable = configNode1.toTable(1, 0);
                Enumeration enum2 = hashtable.keys();
                if(enum2.hasMoreElements()) {
                    detail = (String)enum2.nextElement();
                }
            } else
            if(configNode1.tag.toString().equals("SE")) {
                ConfigNode configNode3 = configNode1;
                detail = configNode1.getValue();
            }
        }

        v.addElement(new Integer(16));
        v.addElement(Protocol.stripWvPrefix(detail));
        v.addElement(accessKey);
        v.addElement(itemInfo);
        v.addElement(new Boolean(isAccessible));
        return v;
    }

    private static Vector parseJoinResponse(Vector items, Object reference)
    {
        Vector v = new Vector();
        Object args[] = (Object[])reference;
        Hashtable member = new Hashtable();
        Hashtable feedback = null;
        String status = "200";

        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode properties = (ConfigNode)e.nextElement();
            ConfigNode configNode2;
            ConfigNode configNode8 = configNode2 = properties;
            if(properties.tag.toString().equals("CP")) {
                feedback = configNode8.toTable(0, 1);
                continue;
            }
            if(configNode8.tag.toString().equals("UN")) {
                member = configNode8.toTable(1, 0);
                continue;
            }
            if(configNode8.tag.toString().equals("ST"))
                status = configNode8.getValue();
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

    private static Vector parseAttributeTable(Vector items)
    {
        Vector v = new Vector();
        Hashtable descr = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("WA")) {
                descr = configNode1.toTable(0, 1);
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("BU")) {
                access = configNode1.isTrue();
            } else
            if(configNode1.tag.toString().equals("BL")) {
                blockList = configNode1.getStrings();
            } else
            if(configNode1.tag.toString().equals("BS"))
                aliases = configNode1.toTable(1, 0);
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
    
    private static Vector parseGroupInfo(Vector items) {
        Vector v = new Vector();
        String itemInfo = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)e.nextElement();
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("GI")) {
                itemInfo = configNode1.getValue();
            }
        }

        itemInfo = Protocol.toLower(itemInfo);
        v.addElement(new Integer(21));
        v.addElement(itemInfo);
        return v;
    }

    private static Vector parseGroupJoin(Vector items)
    {
        Vector result = new Vector();
        String groupId = null;
        Hashtable lastUserInfo = null;
        Hashtable usersInfo = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode property = (ConfigNode)e.nextElement();
            ConfigNode configNode2 = property;
            ConfigNode configNode4 = property;
            if(configNode4.tag.toString().equals("GI")) {
                groupId = configNode4.getValue();
            } else
            if(configNode4.tag.toString().equals("JU")) {
                if(!"(\"\")".equals(configNode4.getValue()))
                    usersInfo = configNode4.toTable(1, 0);
            } else
            if(configNode4.tag.toString().equals("LU") &&
                    !"null".equals(configNode4.getValue()))
                lastUserInfo = configNode4.toTable(1, 0);
        }

        result.addElement(new Integer(22));
        result.addElement(groupId);
        result.addElement(usersInfo);
        result.addElement(lastUserInfo);
        return result;
    }

    private static Vector parseUserInfo(Vector items)
    {
        Vector v = new Vector();
        String userName = null;
        Vector vresp = new Vector();
        vresp.addElement("IM");
        for(Enumeration enumr = items.elements(); enumr.hasMoreElements();) {
            ConfigNode configNode = (ConfigNode)enumr.nextElement();
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("UI"))
                userName = configNode1.getValue();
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
            ConfigNode cc = c;
            ConfigNode c1 = c;
            if(c.tag.toString().equals("GP")) {
                h = cc.toTable(0, 1);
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
            ConfigNode configNode1 = configNode;
            ConfigNode configNode2 = configNode;
            if(configNode.tag.toString().equals("SD"))
                searchID = configNode1.getValue();
            else
            if(configNode1.tag.toString().equals("SF"))
                result = configNode1.getInt();
            else
            if(configNode1.tag.toString().equals("CF"))
                last = configNode1.isTrue();
            else
            if(configNode1.tag.toString().equals("SX"))
            {
                mask = configNode1.getInt();
            } else
            if(configNode1.tag.toString().equals("SR"))
                users = configNode1.getStrings();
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

    private static Vector parseDataArray(Vector items)
    {
        Vector result = new Vector();
        String data[] = null;
        Enumeration e = items.elements();
        while(e.hasMoreElements()) {
            ConfigNode n = (ConfigNode)e.nextElement();
            ConfigNode n1 = n;
            ConfigNode n2 = n;
            if(n.tag.toString().equals("DA"))
                data = n1.getStrings();
        }

        result.addElement(new Integer(29));
        result.addElement(data);
        return result;
    }

    private static Vector parseAppPermission(Vector items, Object order) {
        Vector result = new Vector();
        Hashtable hash = null;
        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            ConfigNode n = (ConfigNode)e.nextElement();
            ConfigNode n1 = n;
            ConfigNode n2 = n;
            if(n.tag.toString().equals("AP"))
                hash = n1.toTable(0, 1);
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
