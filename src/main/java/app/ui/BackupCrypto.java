/*
 * Derives an AES-256 key from the fixed password and a per-backup salt with PBKDF2-HMAC-SHA256. It
 * opens an envelope only after checking its declared algorithm, key derivation and iteration
 * count, then decodes the fields and decrypts with GCM. The AAD is fed into GCM, so an envelope
 * sealed with different associated data fails authentication.
 */
package app.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key derivation and decryption for the backup envelope that BackupHelper.createBackup writes. PASSWORD
 * and AAD must never change, or older backups can no longer be read.
 */
public final class BackupCrypto
{
  public static final char[] PASSWORD = "apps-backup-v3".toCharArray();

  public static final byte[] AAD = "apps-backup:3".getBytes( StandardCharsets.UTF_8 );

  private BackupCrypto()
  {
  }

  public static SecretKeySpec deriveKey( byte[] salt ) throws GeneralSecurityException
  {
    // The 150000 iterations and the 256-bit key length must match the iteration count that decrypt
    // requires.
    PBEKeySpec spec = new PBEKeySpec( PASSWORD, salt, 150000, 256 );
    try
    {
      return new SecretKeySpec( SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded(), "AES" );
    }
    finally
    {
      // clearPassword wipes the spec's own copy of the password even when key generation fails.
      spec.clearPassword();
    }
  }

  public static JSONObject decrypt( JSONObject envelope ) throws IOException, JSONException
  {
    if( !"AES-256-GCM".equals( envelope.optString( "encryption" ) )
        || !"PBKDF2-HMAC-SHA256".equals( envelope.optString( "kdf" ) )
        || envelope.optInt( "iterations", -1 ) != 150000 )
    {
      throw new JSONException( "Unbekannte Backup-Verschlüsselung." );
    }
    byte[] plaintext;
    try
    {
      byte[] salt = Base64.getDecoder().decode( envelope.getString( "salt" ) );
      byte[] iv = Base64.getDecoder().decode( envelope.getString( "iv" ) );
      byte[] ciphertext = Base64.getDecoder().decode( envelope.getString( "ciphertext" ) );
      // 16 bytes is the size of the 128-bit GCM tag, so shorter ciphertext cannot hold one; the
      // salt must be 16 bytes and the IV 12.
      if( salt.length != 16 || iv.length != 12 || ciphertext.length < 16 )
      {
        throw new JSONException( "Ungültige Backup-Verschlüsselungsdaten." );
      }
      Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
      cipher.init( Cipher.DECRYPT_MODE, deriveKey( salt ), new GCMParameterSpec( 128, iv ) );
      cipher.updateAAD( AAD );
      // doFinal checks the tag, so a wrong key, IV or AAD, or altered bytes, throw
      // AEADBadTagException, which is reported below as an IOException; a missing field surfaces
      // as a JSONException instead.
      plaintext = cipher.doFinal( ciphertext );
    }
    catch( GeneralSecurityException | IllegalArgumentException error )
    {
      throw new IOException( "Backup konnte nicht entschlüsselt werden.", error );
    }
    return new JSONObject( new String( plaintext, StandardCharsets.UTF_8 ) );
  }
}
