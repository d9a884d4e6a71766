package com.philips.tasy.healthcheck.client.database;

/**
 * An {@link Enum} that add the valid values with Tasy database.
 */
public enum EnTasyTasyVersao {
  /**
   * The two database names this client tells apart.
   */
  TASY("TASY"), TASY_VERSAO("TASY_VERSAO");
  
  private String base;
  
  private EnTasyTasyVersao(String base) {
    this.base = base;
  }
  
  public String getBase() {
    return base;
  }
}
