<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xsr="http://example.org/xsr.XSRElementFactory"
    extension-element-prefixes="xsr">

  <xsl:output indent="yes"/>

  <xsl:template match="/">
    <!-- Defines shout() for the scripts that follow. -->
    <xsr:script href="shout.js"/>
    <result>
      <count>
        <xsr:script>
          <xsr:with-param name="n" select="count(//item)"/>
          <xsr:body>n * 2 + 1</xsr:body>
        </xsr:script>
      </count>
      <xsl:apply-templates select="list/item"/>
    </result>
  </xsl:template>

  <xsl:template match="item">
    <line>
      <xsr:script>
        <xsr:with-param name="text"><xsl:value-of select="."/></xsr:with-param>
        <xsr:body>new XMLDocument().currentElement + ' ' + <xsl:value-of select="position()"/> + ': ' + shout(text)</xsr:body>
      </xsr:script>
    </line>
  </xsl:template>
</xsl:stylesheet>
