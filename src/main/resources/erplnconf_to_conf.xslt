<?xml version="1.0" encoding="UTF-8"?>
<!--
  The default stylesheet of XsltService: an ERP LN license configuration in, a physical PIM
  license configuration out.

  Input (ERP LN license configuration):
    <erplnLicenseConfiguration>
      <license product="PIM" users="25" expires="2026-12-31">
        <company>100</company>
        <company>200</company>
      </license>
    </erplnLicenseConfiguration>

  Output (physical PIM license configuration):
    <pimLicenseConfiguration>
      <physicalLicense product="PIM" maxUsers="25" validUntil="2026-12-31">
        <company id="100"/>
        <company id="200"/>
      </physicalLicense>
    </pimLicenseConfiguration>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/erplnLicenseConfiguration">
    <pimLicenseConfiguration>
      <xsl:apply-templates select="license"/>
    </pimLicenseConfiguration>
  </xsl:template>

  <xsl:template match="license">
    <physicalLicense product="{@product}" maxUsers="{@users}" validUntil="{@expires}">
      <xsl:apply-templates select="company"/>
    </physicalLicense>
  </xsl:template>

  <xsl:template match="company">
    <company id="{normalize-space(.)}"/>
  </xsl:template>
</xsl:stylesheet>
