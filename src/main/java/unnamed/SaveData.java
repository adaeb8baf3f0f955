/*
 * Keeps one shared SaveData that collects String, Integer, Boolean and Long values by key and
 * writes them as one byte record into the store named by setStoreName, then parses that record
 * back. Each entry is written as '%', the key bytes, '!', a one-byte type tag and the value bytes,
 * with a closing '%' after the last entry. loadData adds a table entry each time it meets a '%',
 * and hasSavedGame reads the table it returns. save() and loadData both open the store by
 * storeName, so setStoreName must be called first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Wrapper for RMS. Values are collected in a Hashtable during a game session and written
 * to the record store in one go by save(); loadData() reads them back into a cached Hashtable.
 * Call either clear() or save() when the data is no longer needed.
 */
public final class SaveData
{
  private static SaveData instance;
  /**
   * Values put since the last save() or clear(); null after either.
   */
  private Hashtable      data = new Hashtable();
  private String         storeName;
  private RecordStore    recordStore;
  /**
   * Parsed copy of the stored record; null until loadData succeeds and again after save().
   */
  private Hashtable      cache;

  private SaveData()
  {
  }

  public final static SaveData getInstance()
  {
    if (SaveData.instance == null)
    {
      SaveData.instance = new SaveData();
    }
    return SaveData.instance;
  }

  public final void put(String key, Object value)
  {
    // Recreates the table that clear() or save() dropped.
    if (data == null)
    {
      data = new Hashtable();
    }
    data.put(key, value);
  }

  public final void putInt(String key, int value)
  {
    put(key, new Integer(value));
  }

  public final void putBoolean(String key, boolean value)
  {
    put(key, new Boolean(value));
  }

  public final void putLong(String key, long value)
  {
    put(key, new Long(value));
  }

  public final void setStoreName(String name)
  {
    // Only the first name is kept; later calls are ignored.
    if (this.storeName == null)
    {
      this.storeName = name;
    }
  }

  public final void clear()
  {
    data = null;
  }

  public final void save()
  {
    // Dropped so the next loadData reads the values written now.
    cache = null;
    try
    {
      byte[] entries = null;
      // If clear() ran before, data is null, this throws, and the outer catch ends save() without
      // writing.
      Enumeration e = data.keys();
      while (e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        entries = appendBytes(entries, new byte[]
        {
          '%'
        });
        entries = appendBytes(entries, key.getBytes());
        entries = appendBytes(entries, new byte[]
        {
          '!'
        });
        Object o = null;
        // Type tags: 1 for String text, 2 for Integer and 3 for Long as decimal text, 0 for
        // Boolean followed by one byte 1 or 0. An Integer 5 under key a is written as %a!, tag 2,
        // then 5.
        if ((o = data.get(key)) instanceof String)
        {
          entries = appendBytes(entries, new byte[]
          {
            '\1'
          });
          entries = appendBytes(entries, ((String) o).getBytes());
        }
        else if ((o = data.get(key)) instanceof Integer)
        {
          entries = appendBytes(entries, new byte[]
          {
            '\2'
          });
          entries = appendBytes(entries, data.get(key).toString().getBytes());
        }
        else if ((o = data.get(key)) instanceof Boolean)
        {
          entries = appendBytes(entries, new byte[]
          {
            '\0'
          });
          if (((Boolean) o).booleanValue())
          {
            entries = appendBytes(entries, new byte[]
            {
              '\1'
            });
          }
          else
          {
            entries = appendBytes(entries, new byte[]
            {
              '\0'
            });
          }
        }
        else if ((o = data.get(key)) instanceof Long)
        {
          entries = appendBytes(entries, new byte[]
          {
            '\3'
          });
          entries = appendBytes(entries, data.get(key).toString().getBytes());
        }
      }

      // The closing '%' makes loadData store the last entry, since it stores an entry only when
      // the next '%' arrives.
      entries = appendBytes(entries, new byte[]
      {
        '%'
      });
      try
      {
        // Creates the store when it does not exist.
        recordStore = RecordStore.openRecordStore(storeName, true);
      }
      catch (Exception x)
      {
      }

      try
      {
        // Overwrites record 1; if that fails, as in a store with no records, the bytes are added
        // as a new record instead.
        recordStore.setRecord(1, entries, 0, entries.length);
      }
      catch (Exception x)
      {
        try
        {
          recordStore.addRecord(entries, 0, entries.length);
        }
        catch (Exception x1)
        {
        }
      }
      recordStore.closeRecordStore();
      // The written values are dropped, so a later save() needs new put calls.
      clear();
    }
    catch (Exception x)
    {
    }
  }

  public final boolean hasSavedGame()
  {

    try
    {
      // True only when the loaded table lacks notSaved and has M_swa_X; a null table throws inside
      // the try, which gives false.
      if (loadData().containsKey("notSaved"))
      {

        return false;
      }
      if (loadData().containsKey("M_swa_X") == false)
      {

        return false;
      }
      return true;
    }
    catch (Exception x)
    {

      return false;
    }
  }

  /**
   * Returns the cached table until save() resets it, and null when reading fails; a failed read is
   * not cached.
   */
  public final Hashtable loadData()
  {
    try
    {
      if (cache != null)
      {
        return cache;
      }
      cache = new Hashtable();

      // With create set to false, a missing store throws, and the catch below turns that into
      // null.
      recordStore = RecordStore.openRecordStore(storeName, false);

      if (recordStore == null)
      {
        cache = null;
        return null;
      }

      byte[] fatRecord;
      try
      {
        fatRecord = recordStore.getRecord(1);
      }
      finally
      {
        // The store is closed even when reading record 1 fails.
        recordStore.closeRecordStore();
      }

      byte[] key = null;
      byte[] data = null;
      byte dataType = -1;
      boolean readKey = false;
      boolean readData = false;

      for (int i = 0; i < fatRecord.length; i++)
      {
        // '%' ends the entry read so far and starts a new key.
        if (fatRecord[i] == '%')
        {
          readKey = true;
          readData = false;
          if (key != null)
          {
            switch (dataType)
            {
              case 0:
                Boolean b;
                // A Boolean is true only when its first value byte is 1.
                if (data[0] == '\1')
                {
                  b = new Boolean(true);
                }
                else
                {
                  b = new Boolean(false);
                }
                cache.put(new String(key), b);
                break;
              case 1:
                // An empty String leaves no value bytes.
                cache.put(new String(key), data == null ? "" : new String(data));
                break;
              case 2:
                cache.put(new String(key), new Integer(bytesToInt(data)));
                break;
              case 3:
                cache.put(new String(key), new Long(Long.parseLong(new String(data))));
                break;
            }
          }
          key = null;
          data = null;
        }
        else if (fatRecord[i] == '!')
        {
          // The byte after '!' is the type tag, and the bytes after it are the value.
          dataType = fatRecord[++i];
          readData = true;
          readKey = false;
        }
        else if (readKey)
        {
          key = appendBytes(key, new byte[]
          {
            fatRecord[i]
          });
        }
        else if (readData)
        {
          data = appendBytes(data, new byte[]
          {
            fatRecord[i]
          });
        }
      }
      return cache;
    }
    catch (Exception x)
    {
      // Nothing half read is kept, so the next call reads the store again.
      cache = null;
    }
    return null;
  }

  private int bytesToInt(byte[] data)
  {
    // The value bytes are decimal text; a parse error reaches loadData's catch, which discards the
    // whole table.
    return Integer.parseInt(new String(data));
  }

  private byte[] appendBytes(byte[] data, byte[] newData)
  {
    // With no array yet, newData itself is returned; otherwise a new array holds data followed by
    // newData.
    if (data == null)
    {
      return newData;
    }
    else
    {
      byte[] result = new byte[data.length + newData.length];
      for (int i = 0; i < data.length; i++)
      {
        result[i] = data[i];
      }
      int index = 0;
      for (int i = data.length; i < result.length; i++)
      {
        result[i] = newData[index++];
      }
      return result;
    }
  }
}
