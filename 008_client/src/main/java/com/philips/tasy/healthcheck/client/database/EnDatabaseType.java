package com.philips.tasy.healthcheck.client.database;

/**
 * <p>An {@link Enum} that add the valid values with type of database types.</p>
 */
public enum EnDatabaseType {
  /**
   * The codes match the ie_database column of TASY_UUID, P and E being the values the DatabaseUtil
   * queries test for.
   */
  PRODUCTION("P"), PROBLEM_VALIDATION("E"), HOMOLOGATION("H");
  
  private String type;
  
  private EnDatabaseType(String type) {
    this.type = type;
  }
  
  /**
   * Get the type as {@link String}.
   *  
   * @return the type as {@link String}.
   */
  public String getType() {
    return this.type;
  }
  
  /**
   * Get the type as {@link EnDatabaseType},
   * thrown exception {@link IllegalArgumentException} if don't exists type.
   *  
   * @param type the type as {@link String}.
   * 
   * @return the type as {@link EnDatabaseType}.
   */
  public static EnDatabaseType getType(String type) {
    for (EnDatabaseType enDatabaseType : values()) {
      if (enDatabaseType.getType().equalsIgnoreCase(type)) {
        return enDatabaseType;
      }
    }
    throw new IllegalArgumentException(new StringBuilder("No enum constant ").
        append("for type ").append(type).append(".").toString());
  }
}
