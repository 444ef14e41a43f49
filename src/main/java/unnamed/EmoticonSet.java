/*
 * Holds one lazily built emoticon table per community, read from the community's "emoticons"
 * property as comma-separated fields, each a code, a space and one or more space-separated names.
 * Parsing fills parallel code and name arrays; buildTrie then inserts each name word as a trie key
 * mapped to its code and compacts the trie. Lookups reset the trie's counter, search a substring
 * range and turn any exception into a logged false or null.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class EmoticonSet {
  private int communityId;
  private String[] codes;
  private String[] imageNames;
  private TrieOwner trie;
  private static EmoticonSet[] instances;

  static {
    // Indexed directly by community id, so ids run from 0 to count-1 with no slot for -1.
    instances = new EmoticonSet[Config.getCommunityCount()];
  }

  private EmoticonSet(int communityId) {
    trie = new TrieOwner();
    this.communityId = communityId;
    parseEmoticons();
    buildTrie();
  }

  private Hashtable parseEmoticons() {
    Hashtable emoTable = new Hashtable();
    String srcStr = Config.getCommunityStringProperty(communityId, "emoticons", "");
    int emoCount = TextUtil.countSeparated(srcStr, ',');
    imageNames = new String[emoCount];
    codes = new String[emoCount];
    for (int i = 0; i < emoCount; i++) {
      String field = TextUtil.getField(srcStr, ',', i + 1);
      // Each field needs a space: with none, indexOf gives -1 and substring throws. E.g. ":) smile
      // grin" gives code ":)" and names "smile grin".
      String emoticonText = field.substring(0, field.indexOf(" "));
      String imageName = field.substring(field.indexOf(" ") + 1);
      emoTable.put(emoticonText, imageName);
      codes[i] = emoticonText;
      imageNames[i] = imageName;
    }
    return emoTable;
  }

  public static EmoticonSet getInstance(int communityId) {
    if (instances[communityId] == null)
      instances[communityId] = new EmoticonSet(communityId);
    return instances[communityId];
  }

  private void buildTrie() {
    Vector emoticons = new Vector();
    int emoCount = codes.length;
    for (int i = 0; i < emoCount; i++) {
      String emoCode = codes[i];
      String imageName = imageNames[i];
      int spacePos = 0;
      // Every space-separated word becomes its own key for the same code: "smile grin" inserts
      // "smile" and then "grin".
      while (imageName.length() > 0) {
        spacePos = imageName.indexOf(' ');
        if (spacePos == -1)
          spacePos = imageName.length();
        String emoDescription = imageName.substring(0, spacePos).trim();
        emoticons.addElement(emoDescription);
        try {
          if (emoCode == null || emoDescription == null)
            throw new NullPointerException("Key or Object are null");
          trie.root.insert(emoDescription, emoCode);
        } catch (Exception e) {
          e.printStackTrace();
          DebugLog.logEvent("Inserting an object failed", 2);
        }
        // When the space is the last character, or the last word was just taken, the rest becomes
        // empty and the loop ends.
        if (spacePos < imageName.length() - 1)
          imageName = imageName.substring(spacePos + 1);
        else
          imageName = "";
      }
    }
    // Compacting runs once, after every insert is done.
    trie.root.compact();
    emoticons.removeAllElements();
  }

  public final boolean isEmoticon(String text, int begin, int end) {
    trie.lookupCount = 0;
    try {
      Object emoticon = trie.find(text, begin, end);
      return emoticon != null;
    } catch (Exception e) {
      e.printStackTrace();
      DebugLog.logEvent("isEmoticon() failed on text: " + text.substring(begin, end), 2);
      return false;
    }
  }

  public final Image getEmoticonImage(String text, int begin, int end) {
    trie.lookupCount = 0;
    try {
      // The value found in the trie is used as an image name and loaded as that name plus ".png".
      String key = (String) trie.find(text, begin, end);
      if (key == null)
        return null;
      else
        return getImage(key);
    } catch (Exception e) {
      e.printStackTrace();
      DebugLog.logEvent("isEmoticon() failed on text: " + text.substring(begin, end), 2);
      return null;
    }
  }

  public final String[] getCodes() {
    return codes;
  }

  public final String[] getNames() {
    String[] imagesNames = new String[imageNames.length];
    for (int i = 0; i < imageNames.length; i++) {
      // Only the first word of each name list is returned, e.g. "smile grin" gives "smile".
      if (imageNames[i].indexOf(" ") == -1)
        imagesNames[i] = imageNames[i];
      else
        imagesNames[i] = imageNames[i].substring(0, imageNames[i].indexOf(" "));
    }
    return imagesNames;
  }

  public final Image getImage(String imageName) {
    return Resources.loadImage(this.communityId, imageName + ".png");
  }
}
