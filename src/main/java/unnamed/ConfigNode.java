/*
 * Holds one node of a configuration tree and reads it back as a string, boolean, int, string array
 * or hashtable. A node is a leaf holding text, or a branch holding a vector of child nodes when
 * hasChildren is set. getValue on a branch descends into the first child, so each typed reader
 * works the same on a leaf or on a branch whose first child holds the value. setValue turns any
 * node into a leaf.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ConfigNode
{
   StringBuffer tag;
   boolean hasChildren = false;
   Vector children;
   StringBuffer text = null;

   ConfigNode()
   {
      // fields initialized to default
      tag = null;
      children = null;
   }

   /**
    * Clearing hasChildren and children keeps getValue and getChildren from still reporting the old
    * branch once the node is a leaf.
    */
   final void setValue(final String str)
   {
      hasChildren = false;
      children = null;
      text = new StringBuffer(str);
   }

   final String getValue()
   {
      // A branch gives its first child's value, recursively; a branch whose vector is empty counts
      // zero entries and falls through to its own text.
      if(hasChildren && countChildren() >= 1)
      {
         return ((ConfigNode)children.elementAt(0)).getValue();
      }
      else if(text != null)
      {
         return text.toString();
      }
      return null;
   }

   final Vector getChildren()
   {
      if(!hasChildren)
      {
         return null;
      }
      return children;
   }

   private int countChildren()
   {
      // A branch counts its vector, a leaf with a value counts as one entry, and a leaf without
      // one counts as zero.
      if(getChildren() != null)
      {
         return children.size();
      }
      else if(getValue() != null)
      {
         return 1;
      }
      else
      {
         return 0;
      }
   }

   final boolean isTrue()
   {
      String bool = getValue();
      // Only the exact string "T" is true; any other non-null value is false.
      return bool.equals("T");
   }

   final int getInt()
   {
      String val = getValue();
      try
      {
         // A missing value and an unparsable one both give -1, so neither can be told apart from a
         // stored -1.
         if(val == null)
         {
            return -1;
         }
         return Integer.parseInt(val);
      }
      catch(NumberFormatException ex)
      {
         return -1;
      }
   }

   final String[] getStrings()
   {
      String[] ret;
      // A leaf gives at most one string, and an empty value gives an empty array. A branch gives
      // each child's getValue in order, nulls included; for children "a" and "b" the result is
      // {"a", "b"}.
      if(!hasChildren)
      {
         String val = getValue();

         if(val == null || val.length() == 0)
         {
            ret = new String[0];
            return ret;
         }
         ret = new String[1];
         ret[0] = val;
         return ret;
      }
      else
      {
         Vector kids = getChildren();

         if(kids == null || kids.isEmpty())
         {
            ret = new String[0];
            return ret;
         }
         int len = kids.size();
         ret = new String[len];
         for(int i = 0; i < len; i++)
         {
            ret[i] = ((ConfigNode)kids.elementAt(i)).getValue();
         }
         return ret;
      }
   }

   /**
    * Leaves map their value to itself. For a child with its own children, the key is taken from
    * its entry at index key and the value from its entry at index value. For example, key 0 and
    * value 1 over entries ["id", "name"] put id → name.
    */
   final Hashtable toTable(int key, int value)
   {
      Hashtable ret = new Hashtable();
      String k;
      String v;

      if(!hasChildren)
      {
         k = getValue();

         if(k != null)
         {
            if(k.length() == 0)
            {
               return ret;
            }
            v = k;
            ret.put(k, v);
         }
      }
      else
      {
         Vector kids = getChildren();

         // GETS ALL THE KIDS OF THE EXISTING NODE
         if(kids == null || kids.isEmpty())
         {
            return ret;
         }
         for(Enumeration e = kids.elements(); e.hasMoreElements();)
         {
            ConfigNode t = (ConfigNode)e.nextElement();

            if(!t.hasChildren)
            {
               // CHECKS IF THE NODE HAS NO CHILDREN AGAIN
               k = t.getValue();
               v = k;
               ret.put(k, v);
            }
            else
            {
               // GETS THE CHILDREN OF THE NODE
               kids = t.getChildren();
               if(kids != null && kids.size() > key)
               {
                  // KEY AT INDEX key
                  k = ((ConfigNode)kids.elementAt(key)).getValue();
                  // The value stays "" when there is no entry at index value.
                  v = "";
                  // VALUE AT INDEX value
                  if(kids.size() > value)
                  {
                     ConfigNode t1 = (ConfigNode)kids.elementAt(value);
                     v = t1.getValue();
                     // A value entry that is itself a branch of two or more gives its second entry
                     // instead of its first.
                     if(t1.hasChildren && t1.countChildren() >= 2)
                     {
                        kids = t1.getChildren();
                        v = ((ConfigNode)kids.elementAt(1)).getValue();
                     }
                  }
                  ret.put(k, v);
               }
            }
         }
      }
      return ret;
   }
}
