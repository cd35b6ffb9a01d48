/*
 * Registers PRF support once, from the static initializer, turning any GeneralSecurityException
 * into an ExceptionInInitializerError so class loading fails. register sets up the MAC and
 * signature configurations, the primitive wrapper and a general constructor. It then adds the HMAC
 * formats, primitive, named templates, creator, deriver and FIPS-aware key manager. The config and
 * keyset registrars run last, after the optional AES-CMAC and HKDF entries.
 */
package app.prf;

import config.ConfigRegistrar;

import fips.FipsState;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

import keyset.KeysetRegistrar;

import mac.MacConfigRegistrar;

import app.nfc.JpkiUtil;

import prfformats.AesCmacFormats;
import prfformats.HkdfFormats;
import prfformats.PrfKeyFormats;

import prfkeys.AesCmacConstants;
import prfkeys.AesCmacPrfParameters;
import prfkeys.HkdfConstants;
import prfkeys.HkdfPrfParameters;
import prfkeys.HmacConstants;
import prfkeys.HmacPrfParameters;
import prfkeys.KeyCreators;
import prfkeys.PrfKeyConstants;
import prfkeys.PrfKeyTemplates;

import proto.FieldNumbers;

import registry.KeyCreationRegistry;
import registry.KeyDerivationRegistry;
import registry.KeyManagerCallback;
import registry.KeyManagerRegistry;
import registry.KeyTemplateAliases;
import registry.ParametersParser;
import registry.PrimitiveRegistry;
import registry.PrimitiveSetInfo;

import signature.SignatureConfigRegistrar;

/**
 * Registers the PRF key types: their serialization formats, primitives, named parameters,
 * key creators and key managers.
 */
public abstract class PrfRegistration {

  static {
    int configNameField = FieldNumbers.CONFIG_NAME_FIELD_NUMBER;
    try {
      register();
    } catch (GeneralSecurityException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Registers the HMAC PRF and, unless only FIPS algorithms are allowed, the AES-CMAC and
   * HKDF PRFs.
   */
  public static void register() throws GeneralSecurityException {
    MacConfigRegistrar.register();
    SignatureConfigRegistrar.register();
    int initMarker = PrfKeyConstants.INIT_MARKER;
    PrimitiveRegistry primitiveRegistry = PrimitiveRegistry.INSTANCE;
    primitiveRegistry.registerWrapper(KeyCreators.WRAPPER);
    primitiveRegistry.registerConstructor(KeyCreators.CONSTRUCTOR);
    int hmacFips = HmacConstants.FIPS;
    // Aborts before any HMAC format or key manager is registered when JpkiUtil.isSecureMode
    // rejects the HMAC FIPS setting, though the wrapper and constructor above stay registered.
    if (!JpkiUtil.isSecureMode(hmacFips)) {
      throw new GeneralSecurityException(
          "Can not use HMAC in FIPS-mode, as BoringCrypto module is not available.");
    }
    ParametersParser hmacParametersParser = PrfKeyFormats.PARAMETERS_PARSER;
    KeyManagerCallback keyManagerCallback = KeyManagerCallback.INSTANCE;
    keyManagerCallback.registerParametersParser(PrfKeyFormats.PARAMETERS_PARSER);
    keyManagerCallback.registerParametersSerializer(PrfKeyFormats.PARAMETERS_SERIALIZER);
    keyManagerCallback.registerKeyParser(PrfKeyFormats.KEY_PARSER);
    keyManagerCallback.registerKeySerializer(PrfKeyFormats.KEY_SERIALIZER);
    primitiveRegistry.registerConstructor(HmacConstants.PRIMITIVE_CONSTRUCTOR);
    KeyTemplateAliases keyTemplateAliases = KeyTemplateAliases.INSTANCE;
    HashMap hmacParameters = new HashMap<>();
    hmacParameters.put("HMAC_SHA256_PRF", PrfKeyTemplates.HMAC_SHA256_PRF);
    hmacParameters.put("HMAC_SHA512_PRF", PrfKeyTemplates.HMAC_SHA512_PRF);
    // Template names resolve through KeyTemplateAliases to parameter objects; each name map is
    // wrapped unmodifiable before being added.
    keyTemplateAliases.putAll(Collections.unmodifiableMap(hmacParameters));
    KeyCreationRegistry keyCreationRegistry = KeyCreationRegistry.INSTANCE;
    keyCreationRegistry.add(HmacConstants.KEY_CREATOR, HmacPrfParameters.class);
    // HMAC is the only type here registered for key derivation; AES-CMAC and HKDF get key creators
    // but no deriver.
    KeyDerivationRegistry.INSTANCE.add(HmacConstants.KEY_DERIVER, HmacPrfParameters.class);
    KeyManagerRegistry keyManagerRegistry = KeyManagerRegistry.INSTANCE;
    // Only the HMAC manager is registered with the FIPS setting; the AES-CMAC and HKDF managers
    // use registerKeyManager without it.
    keyManagerRegistry.registerKeyManagerWithFips(HmacConstants.KEY_MANAGER, hmacFips, true);
    // AES-CMAC and HKDF PRFs are only registered when non-FIPS algorithms are allowed
    if (!FipsState.ONLY_FIPS.get()) {
      PrimitiveSetInfo aesCmacConstructor = AesCmacConstants.PRIMITIVE_CONSTRUCTOR;
      // Each optional type checks JpkiUtil.isPlainProvider(1) before adding its entries and aborts
      // the whole registration if it returns false; nothing here removes the HMAC entries already
      // added.
      if (!JpkiUtil.isPlainProvider(1)) {
        throw new GeneralSecurityException("Registering AES CMAC PRF is not supported in FIPS mode");
      }
      keyManagerCallback.registerParametersParser(AesCmacFormats.PARAMETERS_PARSER);
      keyManagerCallback.registerParametersSerializer(AesCmacFormats.PARAMETERS_SERIALIZER);
      keyManagerCallback.registerKeyParser(AesCmacFormats.KEY_PARSER);
      keyManagerCallback.registerKeySerializer(AesCmacFormats.KEY_SERIALIZER);
      keyCreationRegistry.add(AesCmacConstants.KEY_CREATOR, AesCmacPrfParameters.class);
      primitiveRegistry.registerConstructor(AesCmacConstants.PRIMITIVE_CONSTRUCTOR);
      HashMap aesCmacParameters = new HashMap<>();
      AesCmacPrfParameters aesCmacPrf = PrfKeyTemplates.AES_CMAC_PRF;
      aesCmacParameters.put("AES256_CMAC_PRF", aesCmacPrf);
      // Both names refer to the same parameters object, so either alias yields the same template.
      aesCmacParameters.put("AES_CMAC_PRF", aesCmacPrf);
      keyTemplateAliases.putAll(Collections.unmodifiableMap(aesCmacParameters));
      keyManagerRegistry.registerKeyManager(AesCmacConstants.KEY_MANAGER, true);
      PrimitiveSetInfo hkdfConstructor = HkdfConstants.PRIMITIVE_CONSTRUCTOR;
      if (!JpkiUtil.isPlainProvider(1)) {
        throw new GeneralSecurityException("Registering HKDF PRF is not supported in FIPS mode");
      }
      keyManagerCallback.registerParametersParser(HkdfFormats.PARAMETERS_PARSER);
      keyManagerCallback.registerParametersSerializer(HkdfFormats.PARAMETERS_SERIALIZER);
      keyManagerCallback.registerKeyParser(HkdfFormats.KEY_PARSER);
      keyManagerCallback.registerKeySerializer(HkdfFormats.KEY_SERIALIZER);
      // HKDF registers two constructors, the additional one before its primitive constructor.
      primitiveRegistry.registerConstructor(HkdfConstants.ADDITIONAL_CONSTRUCTOR);
      primitiveRegistry.registerConstructor(HkdfConstants.PRIMITIVE_CONSTRUCTOR);
      keyCreationRegistry.add(HkdfConstants.KEY_CREATOR, HkdfPrfParameters.class);
      HashMap hkdfParameters = new HashMap<>();
      hkdfParameters.put("HKDF_SHA256", PrfKeyTemplates.HKDF_SHA256);
      keyTemplateAliases.putAll(Collections.unmodifiableMap(hkdfParameters));
      keyManagerRegistry.registerKeyManager(HkdfConstants.KEY_MANAGER, true);
    }
    // Config and keyset registration run only after every PRF type is in place, and are skipped if
    // any earlier step throws.
    ConfigRegistrar.register();
    KeysetRegistrar.register();
  }
}
