<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="title" select="'Order'"/>
	<xsl:template match="/order">
		<html><body><h1><xsl:value-of select="$title"/></h1>
			<ul><xsl:for-each select="item"><li><xsl:value-of select="@qty"/> x <xsl:value-of select="."/></li></xsl:for-each></ul>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
